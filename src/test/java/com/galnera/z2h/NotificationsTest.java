/*
 * Follows MainActivity's _nativeNotification calls through the service client into
 * CSRNotificationManager. The tests cover numbering, the entries stored under "NOTIFICATIONS" in
 * the manager's preferences, the alarm for the next entry, firing, dismissal, tapping and skipping
 * broken input. An alarm is fired by building the NotificationIntent service from the intent saved
 * in the alarm's PendingIntent. The resulting notification is read from the NotificationManager
 * shadow under id 3162.
 */
package com.galnera.z2h;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private MainActivity activity;

    @Before
    public void launch() {
        activity = Host.launch();
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    /** Runs the alarm's NotificationIntent and returns the notification it shows. */
    private Notification fire() {
        // handleIntent runs the service's work at once, on this thread.
        Robolectric.buildIntentService(CSRNotificationManager.NotificationIntent.class,
                shadowOf(alarm().operation).getSavedIntent()).create().handleIntent();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // However many entries are due, a single notification is posted.
        assertEquals(1, shadowOf(manager).size());
        return shadowOf(manager).getNotification(3162);
    }

    private SharedPreferences prefs() {
        // The manager keeps its entries in a preferences file named after its class.
        return activity.getSharedPreferences(CSRNotificationManager.class.getName(), Context.MODE_PRIVATE);
    }

    @Test
    public void scheduledEntriesAreNumberedStoredAndAlarmed() {
        long now = System.currentTimeMillis();
        // Numbers count up from 0 across both kinds of add.
        assertEquals(0, activity._nativeNotificationAdd(600, "Energy full", "Play", 1));
        assertEquals(1, activity._nativeNotificationAddWithTag(60, "daily", "Daily reward", "Collect", 2));
        long trigger = alarm().triggerAtTime;
        // The alarm is set for the earliest entry: the 60-second one, not the 600-second one. The
        // window from 60000 to 70000 ms allows for the time the test takes to run.
        assertTrue(trigger >= now + 60_000 && trigger < now + 70_000);
        // A new manager reads the stored entries, so the description needs no live service.
        String log = new CSRNotificationManager(activity).describeNotifications();
        assertTrue(log.contains("Message: Energy full\nButton:  Play"));
        assertTrue(log.contains("TAGID:daily\nMessage: Daily reward"));
        // Numbering goes on at 2 after a new launch, so the counter is stored.
        assertEquals(2, Host.launch()._nativeNotificationAdd(5, "Next", "Go", 1));
    }

    @Test
    public void removalsReturnTheManagersCounts() {
        activity._nativeNotificationAdd(60, "Come back", "Play", 1);
        activity._nativeNotificationAdd(60, "Come back", "Play", 1);
        activity._nativeNotificationAddWithTag(60, "t", "Chest 1 ready", "Open", 1);
        activity._nativeNotificationAddWithTag(60, "t", "Chest 2 ready", "Open", 2);
        int number = activity._nativeNotificationAdd(60, "Race", "Go", 3);
        // The count of cancelled entries comes back through the service's reply, so cancelling the
        // same number again gives 0.
        assertEquals(1, activity._nativeNotificationCancel(number));
        assertEquals(0, activity._nativeNotificationCancel(number));
        // Both "Chest" messages are rewritten, so a second pass finds nothing.
        assertEquals(2, activity._nativeNotificationFindMatchReplace("Chest", "Box"));
        assertEquals(0, activity._nativeNotificationFindMatchReplace("Chest", "Box"));
        assertEquals(2, activity._nativeNotificationFindMatchUpdate(60, "Come back", "Play", 1));
        assertEquals(0, activity._nativeNotificationFindMatchRemove("Missing"));
        assertEquals(1, activity._nativeNotificationFindMatchRemove("Come back"));
        assertEquals(2, activity._nativeNotificationFindMatchUpdateTag(60, "t", "Box ready", "Open", 1));
        assertEquals(1, activity._nativeNotificationClearNotificationsWithTag("t"));
        activity._nativeNotificationAdd(60, "Last", "Go", 1);
        // Clearing everything reports how many entries there were, and the log of an empty
        // schedule is an empty string.
        assertEquals(1, activity._nativeNotificationClearAllNotifications());
        assertEquals(0, activity._nativeNotificationClearAllNotifications());
        assertEquals("", activity._nativeNotificationGetScheduledNotificationDebugLog());
    }

    @Test
    public void debugLogIsSortedByTimeInGmt() throws Exception {
        // The default zone is moved off GMT to show that the log's times do not follow it.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
        activity._nativeNotificationAdd(7200, "Later", "Play", 1);
        activity._nativeNotificationAdd(60, "Sooner", "Play", 1);
        String log = activity._nativeNotificationGetScheduledNotificationDebugLog();
        assertTrue(log.indexOf("Sooner") < log.indexOf("Later"));
        // The log prints each stored due time T in GMT, in this pattern.
        SimpleDateFormat gmt = new SimpleDateFormat("MMMM d, yyyy 'at' h:mm a");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        JSONArray stored = new JSONArray(prefs().getString("NOTIFICATIONS", ""));
        for (int i = 0; i < stored.length(); i++)
            assertTrue(log.contains("Time:" + gmt.format(stored.getJSONObject(i).getLong("T")) + ", Number:"
                    + stored.getJSONObject(i).getInt("N")));
    }

    @Test
    public void dueEntriesFireOneNotificationThatLeadsBackToTheGame() {
        // A delay of 0 makes both entries due at once, so they are joined in one notification.
        activity._nativeNotificationAdd(0, "Energy full", "Play", 1);
        activity._nativeNotificationAdd(0, "Chest ready", "Open", 1);
        activity._nativeNotificationAdd(600, "Later", "Play", 1);
        Notification shown = fire();
        assertEquals("Z2H", shown.extras.getString(Notification.EXTRA_TITLE));
        // The small icon is the app's drawable named notification_icon.
        assertEquals(activity.getResources().getIdentifier("notification_icon", "drawable", activity.getPackageName()),
                shown.getSmallIcon().getResId());
        String text = shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
        assertTrue(text.contains("Energy full") && text.contains("Chest ready") && !text.contains("Later"));
        // After firing, the alarm moves on to the 600-second entry, more than 500000 ms ahead.
        assertTrue(alarm().triggerAtTime > System.currentTimeMillis() + 500_000);

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // While the game is running, a tap starts TaskSwitchActivity, which finishes itself as
        // soon as it is set up. When the game is not running, the tap starts MainActivity.
        new CSRTaskSwitchIntent().onReceive(activity, tap);
        Class<?> expected = CSRTaskSwitchIntent.TaskSwitchActivity.class;
        assertEquals(expected.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(CSRTaskSwitchIntent.TaskSwitchActivity.class).setup().get().isFinishing());
        MainActivity.mIsRunning = false;
        new CSRTaskSwitchIntent().onReceive(activity, tap);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Host.launch();
        // After a new launch, no stored entry is marked fired, and at least one unfired entry
        // remains.
        assertTrue(activity._nativeNotificationGetScheduledNotificationDebugLog().contains("Fired:false"));
        assertFalse(activity._nativeNotificationGetScheduledNotificationDebugLog().contains("Fired:true"));
    }

    @Test
    public void aRunningServiceIsStartedWithoutAForegroundPromise() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, CSRNotificationService.class);
        // The service is listed as running, so the client starts it with startService. Any call to
        // startForegroundService fails the test through the wrapper below.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        Context host = new ContextWrapper(activity) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new AssertionError("CSRNotificationService never calls startForeground");
            }
        };
        assertEquals(0, new CSRNotificationServiceClient(host, -1).clearAll());
        // Nothing is stored, so clearAll counts 0, and the intent the client started carries 4
        // under "w".
        assertEquals(4, shadowOf(activity.getApplication()).getNextStartedService().getIntExtra("w", -1));
    }

    @Test
    public void dismissPrunesTheGroupNamedByTheDeleteAction() {
        activity._nativeNotificationAdd(0, "Energy full", "Play", 3162);
        activity._nativeNotificationAdd(600, "Later", "Play", 1);
        // Runs the intent behind the posted notification's delete action. Only the fired entry is
        // pruned, and the later one stays.
        Robolectric.buildIntentService(CSRNotificationManager.DeleteIntent.class, shadowOf(fire().deleteIntent).getSavedIntent())
                .create().handleIntent();
        String log = activity._nativeNotificationGetScheduledNotificationDebugLog();
        assertFalse(log.contains("Energy full"));
        assertTrue(log.contains("Later"));
    }

    @Test
    public void deviceTokenIsWhatTheHostSet() {
        MainActivity.mDeviceToken = "token-1";
        assertEquals("token-1", activity._nativeNotificationGetDeviceToken());
    }

    @Test
    public void brokenRequestsAndStoredEntriesAreSkipped() {
        // Each of these requests ends in one logged "Caught unexpected exception" line rather than
        // an exception thrown out of onHandleIntent.
        new CSRNotificationService(activity).onHandleIntent(new Intent().putExtra("w", 2));
        new CSRNotificationService(activity).onHandleIntent(new Intent().putExtra("w", 9));
        assertEquals(2, ShadowLog.getLogsForTag("msg").stream()
                .filter(item -> item.msg.startsWith("Caught unexpected exception")).count());
        // The first stored object has only T, so reading it throws on the missing keys and it is
        // skipped. The full one is kept.
        prefs().edit().putString("NOTIFICATIONS", "[{\"T\":1},{\"T\":5,\"I\":\"\",\"M\":\"Kept\",\"B\":\"b\",\"N\":4,\"F\":false,\"G\":1}]").commit();
        String log = new CSRNotificationManager(activity).describeNotifications();
        assertTrue(log.contains("Number:4") && log.contains("Message: Kept"));
        // Splitting on "Time:" gives one more piece than there are entries, so this confirms
        // exactly one entry was read.
        assertEquals(1, log.split("Time:").length - 1);
    }
}
