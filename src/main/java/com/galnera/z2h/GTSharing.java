package com.galnera.z2h;

import android.app.Activity;

/**
 * The one shared sharing helper; it keeps the game's activity.
 */
public final class GTSharing {
    private static final GTSharing instance = new GTSharing();

    private Activity activity;

    public static GTSharing Instance()
    {
        return instance;
    }

    public void onCreate(Activity activity)
    {
        this.activity = activity;
    }
}
