/*
 * Receives StorageManager OBB state callbacks for one StorageObbMount and writes the outcome into
 * that mount's fields (mounted flag, mounted path and error flag), then counts down its pending
 * operations.
 */
package com.galnera.z2h;

import android.os.storage.OnObbStateChangeListener;
import android.util.Log;

final class GTObbStateChangeListener extends OnObbStateChangeListener 
{
	final StorageObbMount owner;
	
	GTObbStateChangeListener( StorageObbMount owner )
	{
		this.owner = owner;
	}
	
	@Override
	public final void onObbStateChange( String path, int state )
	{
		String mountStateMessage = "";
		switch ( state )
		{
		case MOUNTED:
			mountStateMessage = "Mounted";
			// getMountedObbPath turns the OBB file path into the directory where its contents are
			// mounted.
			owner.path = StorageObbMount.storageManager.getMountedObbPath( path );
			owner.isMounted = true;
			break;
		case UNMOUNTED:
			mountStateMessage = "Unmounted";
			owner.isMounted = false;
			owner.path = null;
			break;
		case ERROR_INTERNAL:
			mountStateMessage = "Error - internal";
			owner.hasError = true;
			break;
		case ERROR_COULD_NOT_MOUNT:
			mountStateMessage = "Error - could not mount";
			owner.hasError = true;
			break;
		case ERROR_COULD_NOT_UNMOUNT:
			mountStateMessage = "Error - could not unmount";
			owner.hasError = true;
			break;
		case ERROR_NOT_MOUNTED:
			mountStateMessage = "Error - not mounted";
			owner.hasError = true;
			break;
		case ERROR_ALREADY_MOUNTED:
			mountStateMessage = "Error - already mounted";
			// Already mounted counts as success: the error flag is cleared and the existing mount
			// path is taken.
			owner.hasError = false;
			owner.isMounted = true;
			owner.path = StorageObbMount.storageManager.getMountedObbPath( path );
			break;
		case ERROR_PERMISSION_DENIED:
			mountStateMessage = "Error - permission denied";
			owner.hasError = true;
			break;
		}
		// Runs for every state, including ones the switch doesn't list, so each callback closes
		// one pending operation.
		--owner.pendingOps;
		Log.d( "msg", "onObbStateChange: " + path + " - " + mountStateMessage );
	}
}
