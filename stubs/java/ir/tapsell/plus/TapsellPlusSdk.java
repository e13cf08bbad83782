// Stand-in for the ad SDK (not part of this project, no network): its entry points; settings are logged.
package ir.tapsell.plus;

import android.app.Activity;
import android.content.Context;

/**
 * One shared controller serves every activity, the activity and context arguments are ignored, and
 * each setting is only logged.
 */
public class TapsellPlusSdk {
    private static final String TAG = "TapsellPlusSdk";
    private static final AdController controller = new AdController();
    private static final AdNetworks adNetworks = new AdNetworks();

    public static AdController getController(Activity activity) {
        return controller;
    }

    public static AdNetworks getAdNetworks() {
        return adNetworks;
    }

    public static void setGdprConsent(Context context, boolean consent) {
        Logger.debugLog(true, TAG, "GDPR consent " + consent);
    }

    public static void setDebugMode(int debugMode) {
        Logger.debugLog(true, TAG, "debug mode " + debugMode);
    }

    public static void addFacebookTestDevice(String deviceId) {
        Logger.debugLog(true, TAG, "Facebook test device " + deviceId);
    }
}
