/*
 * Extends the Unity player activity with public helpers for OBB expansion files, scheduled
 * notifications, stored preferences, email, screenshots, app rating and runtime permissions.
 * initialise must run before the OBB, notification and preference helpers, because it creates the
 * GTExpansion, CSRNotificationServiceClient and SharedPreferences they use, and onCreate does not
 * call it. OBB state lives in static fields shared across instances. mIsRunning tells
 * CSRTaskSwitchIntent whether to bring up its task-switch activity or relaunch this one.
 * Permission requests use request code 112, and their outcomes go to a Unity object named
 * PermissionManager through UnitySendMessage.
 */
package com.galnera.z2h;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.TimeZone;

public class MainActivity extends UnityPlayerActivity {

    /**
     * Static, so it outlives a single activity instance; cleanup releases its files but keeps the
     * object.
     */
    private static GTExpansion gtExpansion = null;
    private static String MainFilename = null;
    private static String PatchFilename = null;

    static int mAppNameId = -1;

    private CSRNotificationServiceClient mNotificationManager;
    /**
     * Set true by initialise and false by cleanup; CSRTaskSwitchIntent reads it to choose which
     * activity to start.
     */
    public static boolean mIsRunning = false;
    private SharedPreferences mPrefs;
    /**
     * Returned by _nativeNotificationGetDeviceToken; this class only gives it the empty default.
     */
    public static String mDeviceToken = "";
    private static final String GOOGLE_PLAY_ID = "GT_GOOGLE_PLAY_ID";
    private static final String GPG_SIGNIN_COUNT = "GPG_SIGNIN_COUNT";
    private int m_permissionRequestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        this.cleanup();
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        // When finishing, the OBB files are released and mIsRunning is cleared here instead of
        // waiting for onDestroy, which then runs cleanup a second time.
        if(isFinishing())
        {
            onStop();
            this.cleanup();
        }

        super.onPause();
    }

    protected void cleanup()
    {
        if (gtExpansion != null)
            gtExpansion.releaseObbFiles();
        mIsRunning = false;
    }

    public void initialise()
    {

        // Becomes "0" if the package lookup fails.
        String versionCode = String.valueOf(this.getApplicationVersionCode());


        // With version code 42 and package name a.b this gives main.42.a.b.obb and
        // patch.42.a.b.obb, and the package name also names the obb folder.
        MainFilename = "main." + versionCode + "." + this.getBundleIdentifier() + ".obb";
        PatchFilename = "patch." + versionCode + "." + this.getBundleIdentifier() + ".obb";

        Log.d( "msg", "onCreate: Main OBB Filename: " + MainFilename );
        Log.d( "msg", "onCreate: Patch OBB Filename: " + PatchFilename );

        // This only builds paths; obbMount must be called before entries can be read.
        gtExpansion = new GTExpansion( this, MainFilename, PatchFilename, this.getBundleIdentifier() );

        mNotificationManager = new CSRNotificationServiceClient( this, false, true );
        // Private preferences file named after the CSRNotificationManager class; the sign-in count
        // and the last Google Play id are stored in it.
        mPrefs = getSharedPreferences( CSRNotificationManager.class.getName(), Context.MODE_PRIVATE );
        mIsRunning = true;

        GTSharing.Instance().onCreate(this);
    }

    // Get the version code (as defined in the manifest)
    public int getApplicationVersionCode() {
        int versionCode = 0;

        try {
            PackageManager packageManager = this.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo( this.getPackageName(), 0 );
            versionCode = packageInfo.versionCode;
        } catch( PackageManager.NameNotFoundException e ) {
            // Can't happen since we're asking for our own package
        }

        return versionCode;
    }

    public String getBundleIdentifier() {
        return this.getPackageName();
    }

    public boolean obbMount() {
        return gtExpansion.mountObbFiles();
    }

    // return filename of patch file (*with path* to Obb folder)
    public String getPatchObbPath() {
        // Null while no patch mount exists, that is before obbMount runs or when the patch file is
        // missing.
        Log.d("msg", "Returning PATCH OBB mount path: " + gtExpansion.getMountedPatchPath());
        return gtExpansion.getMountedPatchPath();
    }

    public boolean OBBFileExists(String keyName, boolean isPatchFile)
    {
        // False when the chosen file has no mount.
        boolean exists = gtExpansion.hasObbEntry(keyName, isPatchFile);

        Log.d("msg", "Checking Obb File Exists : "  + keyName + "   :  " + exists);
        return exists;
    }

    public String getDeviceOSVersion()
    {
        return Build.VERSION.RELEASE;
    }

    public String getBuildModel()
    {
        // Falls back to a fixed marker string when the model is unknown.
        if( Build.MODEL == null )
            return "NOBUILDMODEL";
        return Build.MODEL;
    }

    public byte[] LoadOBBFile(String keyName, boolean isPatchFile)
    {
        // Returns the whole entry in memory, or null when the chosen file has no mount.
        return gtExpansion.readObbBytes(keyName, isPatchFile);
    }

    public String getObbFullName( boolean isMainFile)
    {
        if(isMainFile)
            return gtExpansion.getMainObbPath();
        else
            return gtExpansion.getPatchObbPath();
    }

    public boolean isExternalStorageMounted()
    {
        // True only for MEDIA_MOUNTED; read-only media counts as not mounted.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public String getExternalStorageDirectory()
    {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public String getObbRoot()
    {
        return gtExpansion.getObbRootPath();
    }

    // CSR push notifications manager .........................

    public int _nativeNotificationAdd( int trigger, String action, String msg, int badge )
    {
        // For an untagged notification the tag is passed as an empty string.
        return mNotificationManager.addNotification( trigger, "", action, msg, badge );
    }

    public int _nativeNotificationAddWithTag( int trigger, String tag, String action, String msg, int badge )
    {
        return mNotificationManager.addNotification( trigger, tag, action, msg, badge );
    }

    public int _nativeNotificationCancel( int notificationHandle )
    {
        return mNotificationManager.removeByNumber( notificationHandle );
    }

    public int _nativeNotificationClearAllNotifications()
    {
        return mNotificationManager.clearAll();
    }

    public int _nativeNotificationClearNotificationsWithTag( String tag )
    {
        return mNotificationManager.removeMatching( true, tag );
    }

    public int _nativeNotificationFindMatchRemove( String findMatch )
    {
        return mNotificationManager.removeMatching( false, findMatch );
    }

    public int _nativeNotificationFindMatchReplace( String find, String findMatch )
    {
        return mNotificationManager.replaceText( find, findMatch );
    }

    public int _nativeNotificationFindMatchUpdate( int trigger, String tag, String baseString, int badge )
    {
        // The arguments are shifted compared with the tagged variant: an empty string goes first,
        // then tag and baseString, while _nativeNotificationFindMatchUpdateTag passes tag,
        // baseString and findMatch.
        return mNotificationManager.replaceNotification( trigger, "", tag, baseString, badge );
    }

    public int _nativeNotificationFindMatchUpdateTag( int trigger, String tag, String baseString, String findMatch, int badge )
    {
        return mNotificationManager.replaceNotification( trigger, tag, baseString, findMatch, badge );
    }

    public String _nativeNotificationGetDeviceToken()
    {
        return mDeviceToken;
    }

    public String _nativeNotificationGetScheduledNotificationDebugLog()
    {
        return mNotificationManager.getLog();
    }

    public String[] getGMailAddresses()
    {
        // The default result is one empty string, which is kept when there are no Google accounts
        // or when the lookup throws before the array is replaced.
        String[] ret = {""};
        try
        {
            AccountManager am = AccountManager.get(this);
            Account[] accounts = am.getAccountsByType("com.google");
            if( accounts.length > 0 ) {
                ret = new String[ accounts.length ];

                for ( int i = 0; i < accounts.length; ++ i ) {
                    ret[i] = accounts[i].name;
                }
            } else {
                return ret;
            }
        }
        catch( Exception e )
        {
            Log.d( "msg", "Caught unexpected exception " + e.getMessage() );
        }

        return ret;
    }

    public int getGPGSignInCount()
    {
        // Returns 0 when nothing has been stored yet.
        return mPrefs.getInt( GPG_SIGNIN_COUNT, 0 );
    }

    public void setGPGSignInCount(final int count)
    {
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putInt( GPG_SIGNIN_COUNT, count);
        // commit writes synchronously on the calling thread, and its success flag is ignored.
        ed.commit();
    }

    public String getLastUsedGPid()
    {
        // Returns an empty string when no id has been stored.
        return mPrefs.getString(GOOGLE_PLAY_ID, "");
    }

    public void setLastUsedGPid(String gpid)
    {
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putString(GOOGLE_PLAY_ID, gpid);
        ed.commit();
    }

    void alert (final String msg) {
        // Posts to the UI thread, so callers on other threads can still show the alert.
        runOnUiThread(new AlertRunnable(msg, this));
    }

    public boolean CopyImageToCameraRoll( String filePath ) {

        try {
            File destinationDir = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ), "GT-Club Screenshots" );
            // A failed mkdirs is not checked; the error shows up when the output stream opens, and
            // the method then returns false.
            destinationDir.mkdirs();

            // kk is the hour from 1 to 24; two copies in the same second get the same name, and
            // the later one overwrites the earlier.
            File destFile = new File( destinationDir, "screenshot-" + DateFormat.format( "yyyy-MM-dd-kk-mm-ss", System.currentTimeMillis() ) + ".png" );
            Log.d("copy file", "Copying " + filePath + " to " + destFile);

            // try-with-resources closes both streams even when the copy throws.
            try (FileInputStream inFile = new FileInputStream(new File( filePath ));
                 FileOutputStream outFile = new FileOutputStream(destFile)) {
                // available() is used as the file size, and a single read fills the buffer.
                byte[] buffer = new byte[inFile.available() ];
                inFile.read( buffer );
                outFile.write( buffer );
            }

            // Asks the media scanner to index the new file so it shows in gallery apps.
            this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(destFile)));

            return true;
        } catch (Exception e) {
            Log.d("exception copy file", "Caught unexpected exception " + e.getMessage());
        }

        return false;
    }

    public boolean CanSendEmail()
    {
        // True when some activity can handle a mailto: URI.
        Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse( "mailto:" ) );
        PackageManager pm = getPackageManager();
        ResolveInfo info = pm.resolveActivity( i, 0 );
        return info != null;
    }


    public boolean SendEmail( String msg, String sub )
    {
        // The body arrives as HTML and is reduced to its plain text before encoding.
        msg = ConvertHtmlToSpanned( msg );
        Log.d("send mail", "Sending email " + msg + " and subject " + sub);
        try {
            // Uri.encode percent-escapes the subject and body so spaces, & and = in them can't
            // split the mailto query; e.g. "a&b" becomes a%26b.
            Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse( "mailto:?subject=" + Uri.encode( sub ) + "&body=" + Uri.encode( msg ) ) );
            startActivity( i );
            return true;

        } catch( Exception e) {
            // Any failure to start the mail app, such as ActivityNotFoundException, shows an alert
            // and returns false.
            alert("No email client found");
        }

        return false;
    }

    public String ConvertHtmlToSpanned( String htmlString )
    {
        // Html.fromHtml drops tags and decodes entities, e.g. "<b>a</b> &amp; b" gives "a & b".
        return Html.fromHtml( htmlString ).toString();
    }

    int getOSUpTime()
    {
        // Whole seconds since boot, excluding deep sleep; 90999 ms gives 90.
        return (int)( SystemClock.uptimeMillis() / 1000 );
    }

    public int nativePromptResult ()
    {
        // Read-and-reset: this returns -1 once after a rate page failed to open, then 0 until the
        // next failure.
        int ret = mPromptResult;
        mPromptResult = 0;

        return ret;
    }

    private static int mPromptResult = 0;

    public void nativeTriggerRateAppPage( String uri, String pkgname, int host )
    {
        try
        {
            Intent rateIntent = null;
            // A host value of 0 opens the URI with ACTION_VIEW, and any other value uses
            // ACTION_EDIT; setPackage limits the target to the given app.
            if( host == 0 ) {
                rateIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( uri ) );
            } else {
                rateIntent = new Intent( Intent.ACTION_EDIT, Uri.parse( uri ) );
            }

            rateIntent.setPackage( pkgname );

            // NEW_DOCUMENT gives the page its own recents entry, and NO_HISTORY drops it once the
            // user leaves it.
            rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity( rateIntent );
        }
        catch( ActivityNotFoundException e )
        {
            Log.d("RateTheApp", e.getMessage());
            // Only a missing target is recorded; a successful start leaves mPromptResult as it
            // was.
            mPromptResult = -1;
        }
    }

    /**
     * Checks whether the given runtime permission is granted
     */
    public boolean HasPermission(@NonNull final String permission)
    {
        return (ContextCompat.checkSelfPermission( this, permission ) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Requests a specific permission
     */
    public void RequestPermission(@NonNull final String permission)
    {
        // Code 112 is the one case that onRequestPermissionsResult handles.
        ActivityCompat.requestPermissions( this, new String[] { permission }, 112);
    }

    public boolean shouldShowRequestPermission(@NonNull final String permission)
    {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
    }

    public String getTimzeZone()
    {
        // Same as getTimeZone: the default zone's long display name in the default locale, not its
        // id.
        return TimeZone.getDefault().getDisplayName();
    }

    /**
     * Requesting permission callback, reports the result to Unity's PermissionManager
     *
     * @param requestCode The request code passed when requesting the permission
     * @param permissions The requested permissions.
     * @param grantResults The grant results for the corresponding permissions
     *     which is either {@link PackageManager#PERMISSION_GRANTED}
     *     or {@link PackageManager#PERMISSION_DENIED}.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 112:
            {
                // An empty result array, as when the request is cancelled, goes to the rejected
                // branch, which also covers an empty permissions array by sending "null".
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // accepted, send the permission name to unity
                    UnityPlayer.UnitySendMessage("PermissionManager", "OnPermissionAccepted", permissions[0]);
                }
                else
                {
                    // Denied, send the permission name (or "null") to unity
                    UnityPlayer.UnitySendMessage("PermissionManager", "OnPermissionRejected", permissions.length > 0 ? permissions[0] : "null");
                }
                return;
            }
            // other 'case' lines to check for other
            // permissions this app might request
        }
    }


    /**
     * Display a simple dialog
     */
    public void showDialog(String title, String description)
    {
        AlertDialog.Builder builder;
        // Lollipop and later get the Material dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog);
        }
        else
        {
            builder = new AlertDialog.Builder(this);
        }

        builder.setTitle(title)
                .setMessage (description)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * Displays a dialog to inform the user about the requirement of the permission;
     * on confirmation Unity's PermissionManager gets an OnPopupResponse message
     */
    public void showPermissionDialog(String permission, String title, String description)
    {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog);
        }
        else
        {
            builder = new AlertDialog.Builder(this);
        }

        builder.setTitle(title)
                .setMessage (description)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // This only reports the tap; no permission request is made from this
                        // dialog.
                        UnityPlayer.UnitySendMessage("PermissionManager", "OnPopupResponse", permission);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * Checks if the permission is granted and, if not, explains or requests it
     * @param permission the permission that has been asked for
     * @return true if the permission is already granted
     */
    public boolean AskPermissionIfNeeded(@NonNull final String permission,
                                         @NonNull final String explTitle,
                                         @NonNull final String explDesc)
    {
        boolean res = true;
        // Below Android 6.0 permissions are granted at install time, so the method returns true
        // without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission( this, permission) != PackageManager.PERMISSION_GRANTED)
            {
                res = false;
                // Either branch returns false at once, and the outcome reaches Unity later through
                // OnPopupResponse or onRequestPermissionsResult.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                {
                    // Call the show explanation popup
                    // On response, it sends the permission name to Unity
                    showPermissionDialog(permission, explTitle, explDesc);
                } else
                {
                    ActivityCompat.requestPermissions( this, new String[] {permission}, 112);
                }
            }
        }

        return res;
    }

    public String getTimeZone()
    {
        return TimeZone.getDefault().getDisplayName();
    }
}
