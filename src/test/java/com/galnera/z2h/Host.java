package com.galnera.z2h;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Launches MainActivity as Android and Unity do, and reads back what went to Unity. */
public final class Host {
    public static ActivityController<MainActivity> controller;

    public static MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.initialise();
        return activity;
    }

    /** "GameObject.method: message" for each message sent to Unity. */
    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
            messages.add(item.msg);
        return messages;
    }
}
