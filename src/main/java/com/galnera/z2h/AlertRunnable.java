package com.galnera.z2h;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;

/**
 * Shows a message in an alert dialog on the activity, in the manner of MainActivity.showDialog.
 */
final class AlertRunnable implements Runnable {
    private final String message;
    private final Activity activity;

    AlertRunnable(String message, Activity activity)
    {
        this.message = message;
        this.activity = activity;
    }

    @Override
    public void run()
    {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog);
        }
        else
        {
            builder = new AlertDialog.Builder(activity);
        }

        builder.setMessage(message)
                .setNeutralButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }
}
