// Stand-in for the ad SDK (not part of this project, no network): the AdMob adapter's reports, logged.
package ir.tapsell.plus.imp.admob;

import ir.tapsell.plus.Logger;

public class AdMobAdapter {
    private static final String TAG = "AdMobAdapter";

    public void reportErrorMessage(String errorMessage) {
        Logger.debugLog(true, TAG, "error: " + errorMessage);
    }

    public void reportResponse() {
        Logger.debugLog(true, TAG, "response");
    }

    public void reportWin(String zoneId, String adNetworkShowId) {
        Logger.debugLog(true, TAG, "win " + zoneId + " " + adNetworkShowId);
    }
}
