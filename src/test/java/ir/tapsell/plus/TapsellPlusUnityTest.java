package ir.tapsell.plus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.galnera.z2h.Host;
import com.galnera.z2h.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TapsellPlusUnityTest {
    private MainActivity activity;

    @Before
    public void launch() {
        activity = Host.launch();
    }

    /**
     * Every captured message is joined regardless of tag or level, one per line, so the contains
     * checks match any SDK log line.
     */
    private static String sdkLog() {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            log.append(item.msg).append('\n');
        return log.toString();
    }

    @Test
    public void initializeAndSettingsReachTheSdk() {
        TapsellPlusUnity.initialize("app-key");
        TapsellPlusUnity.setGDPRConsent(true);
        TapsellPlusUnity.setDebugMode(3);
        TapsellPlusUnity.addFacebookTestDevice("device-9");
        String log = sdkLog();
        assertTrue(log.contains("initialize app-key") && log.contains("GDPR consent true"));
        assertTrue(log.contains("debug mode 3") && log.contains("Facebook test device device-9"));
    }

    @Test
    public void requestsAnswerUnityWithTheZone() {
        TapsellPlusUnity.requestInterstitial("inter");
        TapsellPlusUnity.requestRewardedVideo("video");
        TapsellPlusUnity.requestInterstitial(" ");
        assertEquals(Arrays.asList("TapsellPlusManager.notifyRequestResponse: inter",
                "TapsellPlusManager.notifyRequestResponse: video",
                "TapsellPlusManager.notifyRequestError: {\"zoneId\":\" \",\"errorMessage\":\"no ad for a blank zone id\"}"),
                Host.unityMessages());
    }

    @Test
    public void shownAdOpensRewardsAndClosesOrReportsItsError() {
        TapsellPlusUnity.requestRewardedVideo("show");
        // Clearing the log drops the request's notifyRequestResponse, which is why the expected
        // list starts at notifyAdOpened.
        ShadowLog.clear();
        TapsellPlusUnity.showAd("show");
        TapsellPlusUnity.showAd("show");
        assertEquals(Arrays.asList("TapsellPlusManager.notifyAdOpened: show", "TapsellPlusManager.notifyReward: show",
                "TapsellPlusManager.notifyAdClosed: show",
                "TapsellPlusManager.notifyError: {\"zoneId\":\"show\",\"errorMessage\":\"no ad requested for zone show\"}"),
                Host.unityMessages());
    }

    @Test
    public void nativeBannersAreSentAsJson() {
        TapsellPlusUnity.requestNativeBanner("native");
        // A native banner request for the empty zone is still answered, but the zone is never
        // recorded, so the error text matches what requestNativeBannerSync gives for a zone that
        // was never requested.
        TapsellPlusUnity.requestNativeBanner("");
        // This works only because the "native" request two lines up recorded the zone; without it
        // the sync would fail.
        TapsellPlusUnity.requestNativeBannerResponse("native", "admob-zone");
        TapsellPlusUnity.nativeBannerAdClicked("response-1", "key-1");
        assertEquals(Arrays.asList(
                "TapsellPlusManager.notifyTapsellNativeRequestResponse: {\"error\":false,\"zoneId\":\"native\",\"adNetworkZoneId\":\"native\"}",
                "TapsellPlusManager.notifyRequestError: {\"zoneId\":\"\",\"errorMessage\":\"no ad requested for zone \"}",
                "TapsellPlusManager.notifyNativeRequestResponse: {\"error\":false,\"zoneId\":\"native\",\"adNetworkZoneId\":\"admob-zone\",\"adNetwork\":\"AD_MOB\"}"),
                Host.unityMessages());
        assertTrue(sdkLog().contains("native banner clicked response-1 key-1"));
    }

    @Test
    public void bannerContainerIsPlacedOnceThenHiddenAndShown() {
        TapsellPlusUnity.showBannerAd("banner", 1, 1, 4);
        TapsellPlusUnity.showBannerAd("banner", 6, 2, 3);
        // Idling the main looper runs work posted to the UI thread, so the container exists before
        // it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View content = activity.findViewById(android.R.id.content);
        FrameLayout container = content.findViewWithTag("STANDARD_BANNER_VIEW_TAG");
        assertEquals(Gravity.TOP | Gravity.RIGHT, ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity);
        // Two show calls answered twice but left one child, so the second call does not add
        // another placeholder.
        assertEquals(1, container.getChildCount());
        TapsellPlusUnity.hideBanner();
        assertEquals(View.GONE, container.getVisibility());
        TapsellPlusUnity.displayBanner();
        assertEquals(View.VISIBLE, container.getVisibility());
        TapsellPlusUnity.showBannerAd("banner", 9, 1, 4);
        assertEquals(Arrays.asList("TapsellPlusManager.notifyRequestResponse: banner",
                "TapsellPlusManager.notifyRequestResponse: banner",
                "TapsellPlusManager.notifyRequestError: {\"zoneId\":\"banner\",\"errorMessage\":\"unknown banner type\"}"),
                Host.unityMessages());
    }

    @Test
    public void bannerPositionsMapToGravity() {
        TapsellPlusUnity.showBannerAd("banner", 1, 5, 5);
        FrameLayout container = activity.findViewById(android.R.id.content).findViewWithTag("STANDARD_BANNER_VIEW_TAG");
        assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity);
    }

    @Test
    public void reportsReachTheReportManagerAndAdapter() {
        TapsellPlusUnity.sendErrorReportToAndroid("zone", "AD_MOB", "timeout");
        TapsellPlusUnity.sendResponseReportToAndroid("zone", "AD_MOB");
        TapsellPlusUnity.sendWinReportToAndroid("zone", "show-1", "AD_MOB");
        String log = sdkLog();
        // One error report produces two log lines, one from the report and one ending "error:
        // timeout".
        assertTrue(log.contains("error zone AD_MOB: timeout") && log.contains("error: timeout"));
        assertTrue(log.contains("response zone AD_MOB") && log.contains("win zone AD_MOB") && log.contains("win zone show-1"));
        // The network name must match the enum constant's case exactly; lowercase "ad_mob" is
        // rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> TapsellPlusUnity.sendWinReportToAndroid("zone", "show-1", "ad_mob"));
    }
}
