/*
 * Broadcast receiver that brings the app forward: while MainActivity.mIsRunning is true it starts
 * TaskSwitchActivity, which finishes at once, and otherwise it launches MainActivity itself.
 */
package com.galnera.z2h;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class CSRTaskSwitchIntent extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d( "msg", "CSRTaskSwitchIntent mIsRunning " + MainActivity.mIsRunning );
		Class activityToStart;
		
		if( MainActivity.mIsRunning == true )
		{
			activityToStart = TaskSwitchActivity.class;
		}
		else
		{
			activityToStart = MainActivity.class;
		}

    	Intent startIntent = new Intent( context, activityToStart );
    	// A receiver's context is not an activity, so starting an activity from it needs
    	// FLAG_ACTIVITY_NEW_TASK.
    	startIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
    	context.startActivity( startIntent );
	}
	
	public static class TaskSwitchActivity extends Activity
	{
		@Override
		protected void onCreate ( Bundle savedInstanceState )
		{
			super.onCreate( savedInstanceState );
			finish();
		}
	}
}
