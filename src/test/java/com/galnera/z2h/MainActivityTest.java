/*
 * Exercises MainActivity's bridge methods, one area per test: startup state, device and storage
 * info, preferences, Google accounts, copying to the gallery, email, the rating page, permissions
 * and dialogs. Each test starts from a fresh Host.launch, which runs setup and then initialise.
 * Messages sent to Unity are read back from the log through Host.unityMessages. Dialogs are read
 * as the latest one shown, so each check has to follow the call that showed it.
 */
package com.galnera.z2h;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void launch() {
        // Host.launch also replaces Host.controller, so the controller always belongs to the
        // newest activity.
        activity = Host.launch();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void initialiseSetsUpTheGame() {
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(MainActivity.mIsRunning);
        // The 1 in both names matches the version code checked in storageAndDeviceInfo.
        assertTrue(activity.getObbFullName(true).endsWith("/Android/obb/com.galnera.z2h/main.1.com.galnera.z2h.obb"));
        assertTrue(activity.getObbFullName(false).endsWith("/Android/obb/com.galnera.z2h/patch.1.com.galnera.z2h.obb"));
        // No count has been stored yet, so it reads 0.
        assertEquals(0, activity.getGPGSignInCount());
    }

    @Test
    public void storageAndDeviceInfo() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(activity.isExternalStorageMounted());
        // The shadow's storage state drives the answer, and MEDIA_REMOVED reads as not mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(activity.isExternalStorageMounted());
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), activity.getExternalStorageDirectory());
        assertEquals(Build.VERSION.RELEASE, activity.getDeviceOSVersion());
        assertEquals(Build.MODEL, activity.getBuildModel());
        // With no model set, the fixed text "NOBUILDMODEL" is returned instead of null.
        ShadowBuild.setModel(null);
        assertEquals("NOBUILDMODEL", activity.getBuildModel());
        assertEquals(TimeZone.getDefault().getDisplayName(), activity.getTimeZone());
        // Both getTimeZone and getTimzeZone give the same text.
        assertEquals(activity.getTimeZone(), activity.getTimzeZone());
        // A delta of one second allows the clock to tick between the two reads.
        assertEquals(SystemClock.uptimeMillis() / 1000, activity.getOSUpTime(), 1);
        assertEquals(1, activity.getApplicationVersionCode());
        assertEquals("com.galnera.z2h", activity.getBundleIdentifier());
    }

    @Test
    public void preferencesAreKeptAcrossLaunches() {
        activity.setGPGSignInCount(3);
        activity.setLastUsedGPid("player-7");
        // A new activity reads the same preferences, so both values outlive the first instance.
        MainActivity next = Host.launch();
        assertEquals(3, next.getGPGSignInCount());
        assertEquals("player-7", next.getLastUsedGPid());
    }

    @Test
    public void gmailAddressesAreTheGoogleAccounts() {
        // With no Google accounts, the result is one empty string, not an empty array.
        assertArrayEquals(new String[] {""}, activity.getGMailAddresses());
        AccountManager accounts = AccountManager.get(activity);
        shadowOf(accounts).addAccount(new Account("a@gmail.com", "com.google"));
        shadowOf(accounts).addAccount(new Account("other", "com.example"));
        shadowOf(accounts).addAccount(new Account("b@gmail.com", "com.google"));
        // Only accounts of type com.google are returned, in the order they were added.
        assertEquals(Arrays.asList("a@gmail.com", "b@gmail.com"), Arrays.asList(activity.getGMailAddresses()));
    }

    @Test
    public void screenshotIsCopiedToTheGallery() throws Exception {
        File shot = new File(activity.getFilesDir(), "shot.png");
        Files.write(shot.toPath(), new byte[] {7, 8, 9});
        // The file is copied into the Pictures folder under "GT-Club Screenshots", and a
        // media-scan broadcast with the copy's file Uri follows.
        assertTrue(activity.CopyImageToCameraRoll(shot.getPath()));
        File[] copies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GT-Club Screenshots").listFiles();
        assertEquals(1, copies.length);
        assertArrayEquals(new byte[] {7, 8, 9}, Files.readAllBytes(copies[0].toPath()));
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(copies[0]), scan.getData());
        // A missing source file makes the copy report false.
        assertFalse(activity.CopyImageToCameraRoll(new File(activity.getFilesDir(), "none.png").getPath()));
    }

    @Test
    public void emailGoesToAMailtoHandlerOrAlerts() {
        // Reports false until some activity resolves a VIEW intent for "mailto:".
        assertFalse(activity.CanSendEmail());
        Intent mailto = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"));
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new android.content.pm.ActivityInfo();
        handler.activityInfo.packageName = "mail.app";
        handler.activityInfo.name = "Compose";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(mailto, handler);
        assertTrue(activity.CanSendEmail());

        assertTrue(activity.SendEmail("<p>Hello <b>there</b></p>", "Report"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        // Tags are stripped, two newlines are appended and spaces are encoded. For example,
        // "<p>Hello <b>there</b></p>" becomes "Hello there\n\n", which gives
        // body=Hello%20there%0A%0A.
        assertEquals("mailto:?subject=Report&body=Hello%20there%0A%0A", sent.getData().toString());
        assertTrue(activity.SendEmail("Fish & chips", "Q&A #1"));
        // The & and # inside the subject and body are encoded, so splitting on the raw & gives
        // exactly the two fields.
        String[] fields = shadowOf(activity).getNextStartedActivity().getData().getEncodedSchemeSpecificPart().split("&");
        assertEquals("?subject=Q&A #1", Uri.decode(fields[0]));
        assertEquals("body=Fish & chips", Uri.decode(fields[1]));

        // With checkActivities on, starting an activity that nothing resolves throws. SendEmail
        // then returns false and shows the alert instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(activity.SendEmail("Hello", "Report"));
        assertEquals("No email client found", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void ratePageOpensOrReportsMinusOneOnce() {
        // Mode 0 opens a VIEW intent bound to the given package, and mode 1 opens an EDIT intent.
        activity.nativeTriggerRateAppPage("market://details?id=x", "com.android.vending", 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.android.vending", view.getPackage());
        assertEquals("market://details?id=x", view.getDataString());
        activity.nativeTriggerRateAppPage("market://details?id=x", "com.android.vending", 1);
        assertEquals(Intent.ACTION_EDIT, shadowOf(activity).getNextStartedActivity().getAction());
        // Both opens succeeded, so the prompt result reads 0.
        assertEquals(0, activity.nativePromptResult());

        shadowOf(activity.getApplication()).checkActivities(true);
        activity.nativeTriggerRateAppPage("market://details?id=x", "com.android.vending", 0);
        // The failure is reported as -1 once; the next read is back to 0.
        assertEquals(-1, activity.nativePromptResult());
        assertEquals(0, activity.nativePromptResult());
    }

    @Test
    public void permissionsAreCheckedRequestedAndReportedToUnity() {
        String camera = Manifest.permission.CAMERA;
        assertFalse(activity.HasPermission(camera));
        activity.RequestPermission(camera);
        // RequestPermission always asks with request code 112.
        assertEquals(112, shadowOf(activity).getLastRequestedPermission().requestCode);

        assertFalse(activity.shouldShowRequestPermission(camera));
        // No rationale is needed, so the permission is requested at once. The call returns false
        // because it is not granted yet.
        assertFalse(activity.AskPermissionIfNeeded(camera, "Camera", "For photos"));
        assertArrayEquals(new String[] {camera}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        String mic = Manifest.permission.RECORD_AUDIO;
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(mic, true);
        assertTrue(activity.shouldShowRequestPermission(mic));
        // When a rationale is needed, the explanation dialog is shown instead of a request, so the
        // last request is still the camera one.
        assertFalse(activity.AskPermissionIfNeeded(mic, "Microphone", "For chat"));
        assertArrayEquals(new String[] {camera}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals("For chat", shadowOf(dialog()).getMessage().toString());
        // Android answers a second request made while one is pending with a cancellation.
        ShadowLog.clear();
        // The log is cleared first, so only messages from here on are compared. Clicking OK sends
        // OnPopupResponse to Unity, and idling runs what that posted.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(activity.getApplication()).grantPermissions(camera);
        assertTrue(activity.HasPermission(camera));
        // Already granted, so true comes back without asking.
        assertTrue(activity.AskPermissionIfNeeded(camera, "Camera", "For photos"));

        // In order: granted sends OnPermissionAccepted, denied sends OnPermissionRejected, empty
        // arrays send a rejection naming null, and a request code other than 112 sends nothing.
        activity.onRequestPermissionsResult(112, new String[] {camera}, new int[] {PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(112, new String[] {camera}, new int[] {PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(112, new String[0], new int[0]);
        activity.onRequestPermissionsResult(7, new String[] {camera}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("PermissionManager.OnPopupResponse: " + mic,
                "PermissionManager.OnPermissionAccepted: " + camera,
                "PermissionManager.OnPermissionRejected: " + camera,
                "PermissionManager.OnPermissionRejected: null"), Host.unityMessages());
    }

    @Test
    public void showDialogShowsTitleAndText() {
        // Both the title and the text go into the dialog.
        activity.showDialog("Saved", "Your progress is saved");
        assertTrue(dialog().isShowing());
        assertEquals("Saved", shadowOf(dialog()).getTitle().toString());
        assertEquals("Your progress is saved", shadowOf(dialog()).getMessage().toString());
    }
}
