// Stand-in for the ad SDK (not part of this project, no network): its requests and shows, answered
// at once. A blank zone gets no ad; showing, or syncing a native banner for, a zone that was never
// requested fails; a banner is a plain coloured placeholder.
package ir.tapsell.plus;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

public class AdController {
    private static final String TAG = "AdController";
    private final Set<String> requestedZones = new HashSet<>();

    public void initialize(Activity activity, String key) {
        Logger.debugLog(true, TAG, "initialize " + key);
    }

    public void requestInterstitial(Activity activity, String zoneId, AdRequestCallback callback) {
        request(zoneId, callback, false);
    }

    public void requestRewardedVideo(Activity activity, String zoneId, AdRequestCallback callback) {
        request(zoneId, callback, false);
    }

    public void requestNativeBanner(Activity activity, String zoneId, AdRequestCallback callback, boolean sync) {
        request(zoneId, callback, true);
    }

    /**
     * A blank zone never gets an ad. A native banner request only hands back the zone id: the ad
     * itself is fetched by requestNativeBannerSync, which fails for a zone without one.
     */
    private synchronized void request(String zoneId, AdRequestCallback callback, boolean nativeBanner) {
        boolean filled = zoneId != null && !zoneId.trim().isEmpty();
        if (filled) {
            requestedZones.add(zoneId);
        }
        if (nativeBanner) {
            callback.nativeAdResponse(zoneId);
        } else if (filled) {
            callback.response();
        } else {
            callback.error("no ad for a blank zone id");
        }
    }

    public synchronized TapsellPlusNativeBanner requestNativeBannerSync(Activity activity, String zoneId, String adNetworkZoneId) {
        TapsellPlusNativeBanner banner = new TapsellPlusNativeBanner();
        banner.zoneId = zoneId;
        banner.adNetworkZoneId = adNetworkZoneId;
        if (!requestedZones.contains(zoneId)) {
            banner.error = true;
            banner.errorMessage = "no ad requested for zone " + zoneId;
        }
        return banner;
    }

    public void nativeBannerClicked(Activity activity, String responseId, String adNetworkBannerKey) {
        Logger.debugLog(true, TAG, "native banner clicked " + responseId + " " + adNetworkBannerKey);
    }

    public void showAd(Activity activity, Object adHolder, boolean sync, String zoneId, String showId, AdShowListener listener) {
        synchronized (this) {
            if (!requestedZones.remove(zoneId)) {
                listener.onError("no ad requested for zone " + zoneId);
                return;
            }
        }
        listener.onOpened();
        listener.onRewarded();
        listener.onClosed();
    }

    public void showBanner(Activity activity, ViewGroup container, String zoneId, TapsellPlusBannerType bannerType, AdRequestCallback callback) {
        if (bannerType == null) {
            callback.error("unknown banner type");
            return;
        }
        float density = activity.getResources().getDisplayMetrics().density;
        TextView placeholder = new TextView(activity);
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.BLACK);
        placeholder.setBackgroundColor(Color.YELLOW);
        container.addView(placeholder, new ViewGroup.LayoutParams(
                (int) (bannerType.width * density), (int) (bannerType.height * density)));
        callback.response();
    }
}
