// Stand-in for the ad SDK (not part of this project, no network): the SDK's reports, logged.
package ir.tapsell.plus;

import ir.tapsell.plus.model.AdNetworkEnum;

/**
 * Each report is only written to the debug log as one line; nothing else is kept or sent.
 */
public class ReportManager {
    private static final String TAG = "ReportManager";
    private static final ReportManager instance = new ReportManager();

    public static ReportManager getInstance() {
        return instance;
    }

    public void reportError(String zoneId, AdNetworkEnum adNetwork, String errorMessage) {
        Logger.debugLog(true, TAG, "error " + zoneId + " " + adNetwork + ": " + errorMessage);
    }

    public void reportResponse(String zoneId, AdNetworkEnum adNetwork) {
        Logger.debugLog(true, TAG, "response " + zoneId + " " + adNetwork);
    }

    public void reportWin(String zoneId, AdNetworkEnum adNetwork) {
        Logger.debugLog(true, TAG, "win " + zoneId + " " + adNetwork);
    }
}
