/*
 * Runs MainActivity under Robolectric through three groups of bridge calls and prints each result
 * to standard output. The first group schedules local notifications. The second goes through the
 * ad bridge and reads back from the log what was sent to Unity. The third sends a crash report.
 * The activity is set up and initialise is called before any bridge call. The ad replies are read
 * only after the main looper has been idled. The component is registered in ComponentRegistry
 * before the crash event is sent.
 */
package com.galnera.z2h;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.TimeUnit;

import io.sentry.SentryClient;
import io.sentry.SentryClientFactory;
import io.sentry.event.EventBuilder;
import ir.dorravo.f0.MetrixComponentImpl;
import ir.dorravo.g0.ComponentRegistry;
import ir.dorravo.l0.TimeSpan;
import ir.dorravo.sentry.SentryEventHelper;
import ir.tapsell.plus.TapsellPlusUnity;

/**
 * The start: Unity is not here, so this plays its part. Android launches MainActivity from the
 * manifest under Robolectric, then the calls that Unity's scripts make run and their results are
 * printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        // setup() takes the activity through create, start and resume, but initialise still has to
        // be called by hand, as Host does.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.initialise();

        System.out.println("== Local notifications");
        // The printed number is the one the manager assigned. Numbering starts at 0 in a fresh
        // run, so this prints 0 and the next call prints 1.
        System.out.println("scheduled number " + activity._nativeNotificationAdd(60, "Your energy is full", "Play", 1));
        System.out.println("scheduled number " + activity._nativeNotificationAddWithTag(3600, "daily", "The daily reward waits", "Collect", 2));
        System.out.println("debug log:\n" + activity._nativeNotificationGetScheduledNotificationDebugLog());

        System.out.println("== Ad bridge");
        TapsellPlusUnity.initialize("example-key");
        TapsellPlusUnity.requestRewardedVideo("rewarded-zone");
        TapsellPlusUnity.showAd("rewarded-zone");
        // Runs the tasks posted to the main looper, so the bridge's messages are logged before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
            System.out.println("to Unity: " + item.msg);

        System.out.println("== Crash report");
        MetrixComponentImpl component = new MetrixComponentImpl(activity);
        long now = System.currentTimeMillis();
        // The stored span starts five minutes before now: now minus 300000 ms.
        component.eventStoreProvider.get().store(new MetrixComponentImpl.StoredEvent("session_start",
                new TimeSpan(now - TimeUnit.MINUTES.toMillis(5), TimeUnit.MILLISECONDS)));
        ComponentRegistry.metrixComponent = component;
        // With async=false, sendEvent returns only after the event has been written. The out
        // scheme writes it to standard output.
        SentryClient client = SentryClientFactory.sentryClient("out://localhost?async=false&compression=false");
        // The client applies each builder helper to every EventBuilder passed to sendEvent.
        client.addBuilderHelper(new SentryEventHelper(activity.getPackageName(), new IllegalStateException("example crash")));
        client.sendEvent(new EventBuilder());
        System.out.println();
    }
}
