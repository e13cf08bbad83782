/*
 * Bridges a Unity game to the Tapsell Plus ad controller and reports the outcomes back to Unity as
 * messages sent to the game object "TapsellPlusManager". Each public entry point looks up the
 * controller for `UnityPlayer.currentActivity` and hands it a callback. The callbacks forward to
 * private notifier methods, which send either the bare zone id or a Gson JSON payload. The banner
 * methods touch views only inside `UiThread.run`, and they share one tagged `FrameLayout`:
 * `showBannerAd` creates or reuses it, and `hideBanner` and `displayBanner` toggle its visibility.
 * The report methods turn a network name into `AdNetworkEnum`, record the event with
 * `ReportManager` first, and then pass it to the network's adapter.
 */
package ir.tapsell.plus;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import ir.tapsell.plus.imp.admob.AdMobAdapter;
import ir.tapsell.plus.model.AdNetworkEnum;

@SuppressWarnings("unused")
public class TapsellPlusUnity implements NoProguard {

    private static final String TAG = "TapsellPlusUnity";

    /**
     * Position codes compared against the vertical and horizontal arguments in showBannerAd;
     * CENTER is never tested directly, because any value that matches neither side falls through
     * to centering.
     */
    private static final int TOP = 1;
    private static final int BOTTOM = 2;
    private static final int LEFT = 3;
    private static final int RIGHT = 4;
    private static final int CENTER = 5;


    /**
     * The current activity is used both to look up the controller and as the context passed into
     * initialize.
     */
    public static void initialize(String key) {
        Logger.debugLog(false, TAG, "initialize");
        TapsellPlusSdk.getController(UnityPlayer.currentActivity).initialize(UnityPlayer.currentActivity, key);
    }

    public static void requestInterstitial(final String zoneId) {
        Logger.debugLog(false, TAG, "requestInterstitial");
        // Success goes to requestResponse and failure to requestError, both keyed by the zoneId
        // captured here, so Unity learns which zone answered.
        TapsellPlusSdk.getController(UnityPlayer.currentActivity).requestInterstitial(UnityPlayer.currentActivity, zoneId, new AdRequestCallback() {
            @Override
            public void response() {
                TapsellPlusUnity.requestResponse(zoneId);
            }

            @Override
            public void error(String s) {
                TapsellPlusUnity.requestError(zoneId, s);
            }
        });
    }

    public static void requestRewardedVideo(final String zoneId) {
        Logger.debugLog(false, TAG, "requestRewardedVideo");
        // Uses the same notifiers as interstitials, so Unity receives identical message names for
        // both ad types and can tell them apart only by zone id.
        TapsellPlusSdk.getController(UnityPlayer.currentActivity).requestRewardedVideo(UnityPlayer.currentActivity, zoneId, new AdRequestCallback() {
            @Override
            public void response() {
                TapsellPlusUnity.requestResponse(zoneId);
            }

            @Override
            public void error(String s) {
                TapsellPlusUnity.requestError(zoneId, s);
            }
        });
    }

    public static void requestNativeBanner(final String zoneId) {
        Logger.debugLog(false, TAG, "requestNativeBanner");
        // Only nativeAdResponse is overridden; its string goes to the one-argument
        // requestNativeBannerResponse, which treats it as a zone id.
        TapsellPlusSdk.getController(UnityPlayer.currentActivity).requestNativeBanner(UnityPlayer.currentActivity, zoneId, new AdRequestCallback() {
            @Override
            public void nativeAdResponse(String obj) {
                TapsellPlusUnity.requestNativeBannerResponse(obj);
            }
        }, true);
    }

    public static void nativeBannerAdClicked(String tapsellAdResponseId, String adNetworkBannerKey) {
        Logger.debugLog(false, TAG, "nativeBannerAdClicked");
        TapsellPlusSdk.getController(UnityPlayer.currentActivity).nativeBannerClicked(UnityPlayer.currentActivity, tapsellAdResponseId, adNetworkBannerKey);
    }

    public static void setGDPRConsent(boolean gdprConsent) {
        TapsellPlusSdk.setGdprConsent(UnityPlayer.currentActivity, gdprConsent);
    }

    /**
     * The send is wrapped so that a failure inside UnitySendMessage is logged instead of
     * propagating back into the SDK's callback.
     */
    private static void requestResponse(String zoneId) {
        Logger.debugLog(false, TAG, "requestResponse");
        try {
            UnityPlayer.UnitySendMessage("TapsellPlusManager", "notifyRequestResponse", zoneId);
        } catch (Exception e) {
            Logger.errorLog(TAG, e.getMessage(), e);
        }
    }

    /**
     * The zone id and message are wrapped in ErrorWrapperModel and serialized, because
     * UnitySendMessage carries only one string.
     */
    private static void requestError(String zoneId, String errorMessage) {
        Logger.debugLog(false, TAG, "requestError");
        try {
            UnityPlayer.UnitySendMessage("TapsellPlusManager", "notifyRequestError",
                    new Gson().toJson(new ErrorWrapperModel(zoneId, errorMessage)));
        } catch (Exception e) {
            Logger.errorLog(TAG, e.getMessage(), e);
        }
    }

    /**
     * The incoming string is passed as both zone arguments to requestNativeBannerSync; if the
     * returned banner has its error flag set, Unity gets notifyRequestError with the banner's
     * errorMessage, otherwise the whole banner object as JSON. Any exception, including one from a
     * null result, is only logged.
     */
    private static void requestNativeBannerResponse(String zoneId) {
        Logger.debugLog(false, TAG, "requestNativeBannerResponse");
        try {
            TapsellPlusNativeBanner tapsellNativeBanner = TapsellPlusSdk.getController(UnityPlayer.currentActivity).requestNativeBannerSync(UnityPlayer.currentActivity, zoneId, zoneId);
            if (tapsellNativeBanner.error) {
                UnityPlayer.UnitySendMessage("TapsellPlusManager", "notifyRequestError",
                        new Gson().toJson(new ErrorWrapperModel(zoneId, tapsellNativeBanner.errorMessage)));
            } else {
                UnityPlayer.UnitySendMessage("TapsellPlusManager", "notifyTapsellNativeRequestResponse",
                        new Gson().toJson(tapsellNativeBanner));
            }
        } catch (Exception e) {
            Logger.errorLog(TAG, e.getMessage(), e);
        }
    }

    /**
     * Invoked from the showAd listener when the ad closes; sends the zone id alone.
     */
    private static void adClosed(String zoneId) {
        Logger.debugLog(false, TAG, "adClosed");
        try {
            UnityPlayer.UnitySendMessage("TapsellPlusManager", "notifyAdClosed", zoneId);
        } catch (Exception e) {
            Logger.errorLog(TAG, e.getMessage(), e);
        }
    }

    private static void adOpened(String zoneId) {
        Logger.debugLog(false, TAG, "adOpened");
        try {
            UnityPlayer.UnitySendMessage("TapsellPlusManager", "notifyAdOpened", zoneId);
        } catch (Exception e) {
            Logger.errorLog(TAG, e.getMessage(), e);
        }
    }

    /**
     * Invoked from the showAd listener's onRewarded, so Unity receives notifyReward keyed by the
     * zone that was shown.
     */
    private static void reward(String zoneId) {
        Logger.debugLog(false, TAG, "reward");
        try {
            UnityPlayer.UnitySendMessage("TapsellPlusManager", "notifyReward", zoneId);
        } catch (Exception e) {
            Logger.errorLog(TAG, e.getMessage(), e);
        }
    }

    /**
     * Show-time failures use notifyError rather than notifyRequestError, which lets Unity tell
     * display errors apart from request errors.
     */
    private static void error(String zoneId, String errorMessage) {
        Logger.debugLog(false, TAG, "error");
        try {
            UnityPlayer.UnitySendMessage("TapsellPlusManager", "notifyError",
                    new Gson().toJson(new ErrorWrapperModel(zoneId, errorMessage)));
        } catch (Exception e) {
            Logger.errorLog(TAG, e.getMessage(), e);
        }
    }

    /**
     * Builds a banner model from the two ids with the network name set to AD_MOB, serializes it,
     * and sends it as notifyNativeRequestResponse; exceptions are logged.
     */
    public static void requestNativeBannerResponse(String zoneId, String adNetworkZoneId) {
        Logger.debugLog(false, TAG, "requestNativeBannerResponse");
        try {
            TapsellPlusNativeBanner tapsellNativeBanner = new TapsellPlusNativeBanner();
            tapsellNativeBanner.adNetworkZoneId = adNetworkZoneId;
            tapsellNativeBanner.zoneId = zoneId;
            tapsellNativeBanner.adNetwork = AdNetworkEnum.AD_MOB.name();
            String json = new Gson().toJson(tapsellNativeBanner);
            if (tapsellNativeBanner.adNetwork.equals(AdNetworkEnum.AD_MOB.name())) {
                UnityPlayer.UnitySendMessage("TapsellPlusManager", "notifyNativeRequestResponse", json);
            }
        } catch (Exception e) {
            Logger.errorLog(TAG, e.getMessage(), e);
        }
    }

    /**
     * adNetwork must be an exact AdNetworkEnum constant name such as "AD_MOB", or valueOf throws,
     * and the adapter it selects must be an AdMobAdapter for the cast to succeed. Neither failure
     * is caught here, and ReportManager has already recorded the error by then.
     */
    public static void sendErrorReportToAndroid(String zoneId, String adNetwork, String errorMessage) {
        Logger.debugLog(false, TAG, "sendErrorReportToAndroid");
        ReportManager.getInstance().reportError(zoneId, AdNetworkEnum.valueOf(adNetwork), errorMessage);
        ((AdMobAdapter) TapsellPlusSdk.getAdNetworks().getAdapter(AdNetworkEnum.valueOf(adNetwork))).reportErrorMessage(errorMessage);
    }

    public static void sendResponseReportToAndroid(String zoneId, String adNetwork) {
        Logger.debugLog(false, TAG, "sendResponseReportToAndroid");
        ReportManager.getInstance().reportResponse(zoneId, AdNetworkEnum.valueOf(adNetwork));
        ((AdMobAdapter) TapsellPlusSdk.getAdNetworks().getAdapter(AdNetworkEnum.valueOf(adNetwork))).reportResponse();
    }

    /**
     * adNetworkShowId is not used by ReportManager; it reaches only the adapter's reportWin.
     */
    public static void sendWinReportToAndroid(String zoneId, String adNetworkShowId, String adNetwork) {
        Logger.debugLog(false, TAG, "sendWinReportToAndroid");
        ReportManager.getInstance().reportWin(zoneId, AdNetworkEnum.valueOf(adNetwork));
        ((AdMobAdapter) TapsellPlusSdk.getAdNetworks().getAdapter(AdNetworkEnum.valueOf(adNetwork))).reportWin(zoneId, adNetworkShowId);
    }

    public static void setDebugMode(int debugMode) {
        Logger.debugLog(false, TAG, "setDebugMode");
        TapsellPlusSdk.setDebugMode(debugMode);
    }

    public static void addFacebookTestDevice(String deviceId) {
        Logger.debugLog(false, TAG, "addFacebookTestDevice");
        TapsellPlusSdk.addFacebookTestDevice(deviceId);
    }

    public static void showAd(final String zoneId) {
        Logger.debugLog(false, TAG, "showAd");
        // The listener maps all four show events to notifiers, each keyed by the same zoneId.
        TapsellPlusSdk.getController(UnityPlayer.currentActivity).showAd(UnityPlayer.currentActivity, null, false, zoneId, "", new AdShowListener() {
            @Override
            public void onOpened() {
                TapsellPlusUnity.adOpened(zoneId);
            }

            @Override
            public void onClosed() {
                TapsellPlusUnity.adClosed(zoneId);
            }

            @Override
            public void onRewarded() {
                TapsellPlusUnity.reward(zoneId);
            }

            @Override
            public void onError(String error) {
                TapsellPlusUnity.error(zoneId, error);
            }
        });
    }

    /**
     * Tag that marks the single banner container inside the activity's content view; showBannerAd,
     * hideBanner and displayBanner all find it by this tag.
     */
    private static final String STANDARD_BANNER_VIEW_TAG = "STANDARD_BANNER_VIEW_TAG";

    public static void showBannerAd(final String zoneId, final int bannerType, final int verticalPosition, final int horizontalPosition) {
        Logger.debugLog(false, TAG, "showBannerAd");
        // Android views may only be changed on the UI thread, so the lookup and all layout work
        // run inside UiThread.run.
        UiThread.run(() -> {
            Activity activity = UnityPlayer.currentActivity;
            // A null result means no container exists yet in this activity.
            View bannerBase = activity.findViewById(android.R.id.content).findViewWithTag(STANDARD_BANNER_VIEW_TAG);
            FrameLayout bannerLayout;
            if (bannerBase == null) {
                // first banner: create a wrap-content container placed by the requested position
                bannerLayout = new FrameLayout(activity);
                bannerLayout.setTag(STANDARD_BANNER_VIEW_TAG);
                // Gravity is OR-ed from one vertical and one horizontal flag; for example,
                // vertical 2 with horizontal 5 gives BOTTOM | CENTER_HORIZONTAL, a bottom-centred
                // banner.
                int gravity = 0;
                if (verticalPosition == TOP) {
                    gravity |= Gravity.TOP;
                } else if (verticalPosition == BOTTOM) {
                    gravity |= Gravity.BOTTOM;
                } else {
                    gravity |= Gravity.CENTER_VERTICAL;
                }
                if (horizontalPosition == RIGHT) {
                    gravity |= Gravity.RIGHT;
                } else if (horizontalPosition == LEFT) {
                    gravity |= Gravity.LEFT;
                } else {
                    gravity |= Gravity.CENTER_HORIZONTAL;
                }
                // addContentView layers the container over the existing content, sized to wrap the
                // banner and placed by the computed gravity.
                activity.addContentView(
                        bannerLayout,
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                gravity
                        ));
            } else {
                // On reuse, the position arguments have no effect, because the container keeps the
                // gravity from its first creation. The old banner is removed and the container is
                // made visible again in case hideBanner set it to GONE.
                bannerLayout = ((FrameLayout) bannerBase);
                bannerLayout.removeAllViews();
                bannerLayout.setVisibility(View.VISIBLE);
            }
            // getBannerType returns null for codes outside 1 to 6, and that null is passed to
            // showBanner unchanged.
            TapsellPlusSdk.getController(activity).showBanner(activity, bannerLayout, zoneId, getBannerType(bannerType), new AdRequestCallback() {
                @Override
                public void response() {
                    TapsellPlusUnity.requestResponse(zoneId);
                }

                @Override
                public void error(String s) {
                    TapsellPlusUnity.requestError(zoneId, s);
                }
            });
        });

    }

    /**
     * Maps the integer codes from Unity to banner sizes; for example, 4 gives BANNER_300x250, and
     * any code other than 1 to 6 gives null.
     */
    private static TapsellPlusBannerType getBannerType(int bannerType) {
        switch (bannerType) {
            case 1:
                return TapsellPlusBannerType.BANNER_320x50;
            case 2:
                return TapsellPlusBannerType.BANNER_320x100;
            case 3:
                return TapsellPlusBannerType.BANNER_250x250;
            case 4:
                return TapsellPlusBannerType.BANNER_300x250;
            case 5:
                return TapsellPlusBannerType.BANNER_468x60;
            case 6:
                return TapsellPlusBannerType.BANNER_728x90;
            default:
                return null;
        }
    }

    /**
     * Uses GONE so the container stays in the hierarchy for displayBanner or the next showBannerAd
     * to reuse; this does nothing if no banner has been shown yet.
     */
    public static void hideBanner() {
        Logger.debugLog(false, TAG, "hideBanner");
        UiThread.run(() -> {
            Activity activity = UnityPlayer.currentActivity;
            View bannerView = activity.findViewById(android.R.id.content).findViewWithTag(STANDARD_BANNER_VIEW_TAG);
            if (bannerView != null) {
                bannerView.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Makes the existing container visible again without requesting a new ad; with no container
     * present it does nothing.
     */
    public static void displayBanner() {
        Logger.debugLog(false, TAG, "displayBanner");
        UiThread.run(() -> {
            Activity activity = UnityPlayer.currentActivity;
            View bannerView = activity.findViewById(android.R.id.content).findViewWithTag(STANDARD_BANNER_VIEW_TAG);
            if (bannerView != null) {
                bannerView.setVisibility(View.VISIBLE);
            }
        });

    }

}
