package com.galnera.z2h;

import android.app.Activity;
import android.app.AlertDialog;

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
        // minSdkVersion is 21, so the Material dialog theme that showDialog picks is always there.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog);
        builder.setMessage(message)
                .setNeutralButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }
}
