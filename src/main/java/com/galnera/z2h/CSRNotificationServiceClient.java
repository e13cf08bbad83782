/*
 * Wraps each operation as an intent to CSRNotificationService. For operations with a result, it
 * blocks up to 500 ms on a FutureTask that the ResultReceiver callback completes on this client's
 * own HandlerThread. dispatchIntent chooses the route: off the main thread it starts the service;
 * on the main thread it waits briefly for a running service, then either starts it without
 * awaiting a result or runs a fresh service instance inline. A timeout, a mere start or an
 * exception all come back as 0 (or "" for the log).
 */
package com.galnera.z2h;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

//Sends operations to CSRNotificationService and waits briefly for their results
public final class CSRNotificationServiceClient {
	private HandlerThread workerThread;
	private Handler workerHandler;
	private Context context;
	private boolean cleanOnStart = false;
	private boolean notifyOnStart = true;
	
	/**
	 * Each constructor starts a worker thread whose looper runs result callbacks. cleanOnStart
	 * asks the service to show due notifications, and notifyOnStart asks it to drop fired entries
	 * (operation 7).
	 */
	CSRNotificationServiceClient(Context c,boolean cleanOnStart,boolean notifyOnStart)
	{
		this.cleanOnStart = cleanOnStart;
		this.notifyOnStart = notifyOnStart;
		context = c;
		workerThread = new HandlerThread("CSRNotificationServiceClient");
		workerThread.start();
		workerHandler = new Handler(workerThread.getLooper());
		if(cleanOnStart)
			requestShow();		
		if(notifyOnStart)
		{
			this.notifyOnStart = false;
			Intent i = new Intent(context, CSRNotificationService.class);
			i.putExtra("w", 7);
			try { dispatchIntent(i); } catch(Exception e) {
				Log.d("msg", "Caught unexpected exception " + e.getMessage());
			}
		}
	}
	
	/**
	 * With the field defaults (cleanOnStart false, notifyOnStart true), only the prune branch
	 * runs, and only for a groupId of 0 or above.
	 */
	CSRNotificationServiceClient(Context c,int groupId)
	{
		context = c;
		workerThread = new HandlerThread("CSRNotificationServiceClient");
		workerThread.start();
		workerHandler = new Handler(workerThread.getLooper());
		if(cleanOnStart)
			requestShow();		
		if(notifyOnStart)
		{
			notifyOnStart = false;
			if(groupId >= 0)
			{
				Intent i = new Intent(context, CSRNotificationService.class);
				i.putExtra("w", 8);
				Bundle b = new Bundle();
				b.putInt("groupId", groupId);
				i.putExtra("getMainObbPath",b);
				try {
					dispatchIntent(i);
				} catch(Exception e) {
					Log.d("msg", "Caught unexpected exception " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Sends operation w with its argument bundle and waits for the int result. It returns 0 on
	 * timeout, when the service was only started, or on any exception, so 0 also means no answer.
	 */
	private int sendCommand(int w,Bundle b) {
		try {
			ServiceResultReceiver receiver = new ServiceResultReceiver(this);
			Intent i = new Intent(this.context, CSRNotificationService.class);
			i.putExtra("w", w);
			i.putExtra("getMainObbPath", b);
			i.putExtra("p", receiver);
			if(dispatchIntent(i))
				try {
					Log.d("msg", "call here 22222");
				// get blocks until onReceiveResult runs the future on workerThread, a thread
				// separate from the caller, so the callback is not queued behind this wait.
				return receiver.future.get(500, TimeUnit.MILLISECONDS).intValue();
			} catch (TimeoutException e) { return 0; }
			Log.d("msg", "return false here");
			return 0;
		} catch(Exception e) {
			Log.d("msg", "Caught unexpected exception " + e.getMessage());
			return 0;
		}		
	}
	/**
	 * Returns false only when it merely started the service from the main thread, in which case no
	 * result is awaited.
	 */
	private boolean dispatchIntent(Intent intent) throws InterruptedException
	{
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			//On the UI thread: wait up to 500 ms for a running service to finish, else handle the intent here
			long deadline = System.currentTimeMillis() + 500;
			// Polls every 1 ms for up to 500 ms, so inline handling happens only once no instance
			// of the service is listed as running.
			while (isServiceRunning() && System.currentTimeMillis() < deadline) {
			   Thread.sleep(1);
			}
			Log.d("msg", "notification service call here");
			if(isServiceRunning())
			{
				context.startService(intent);
				return false;
				
			}else {
				// Runs the operation on the calling thread with a fresh service and manager that
				// reload state from prefs; a result sent through the receiver still arrives on
				// workerThread.
				CSRNotificationService service = new CSRNotificationService(context);
				service.onHandleIntent(intent);
			}
			
		}else {
			Log.d("msg", "start service here");
			context.startService(intent);
		}
		return true;
	}
	/**
	 * Looks for this service's class name in the running-service list.
	 */
	private boolean isServiceRunning() {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (CSRNotificationService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	/**
	 * Works like sendCommand for operation 9 but reads a text result; the service does not read
	 * the "getMainObbPath" extra for this operation.
	 */
	private String fetchLog()
	{
		try {
			ServiceResultReceiverString receiver = new ServiceResultReceiverString(this);
			Intent i = new Intent(this.context, CSRNotificationService.class);
			i.putExtra("w", 9);
			i.putExtra("getMainObbPath", (String[])null);
			i.putExtra("p", receiver);
			if(dispatchIntent(i))
				try { return receiver.future.get(500, TimeUnit.MILLISECONDS); } catch (TimeoutException e) { return ""; }
			return "";
		} catch(Exception e) {
			Log.d("msg", "Caught unexpected exception " + e.getMessage());
			return "";
		}		
	}
	/**
	 * Asks for operation 6 without waiting, since showNotifications sends no result.
	 */
	private void requestShow()
	{
		Intent i = new Intent(context, CSRNotificationService.class);
		i.putExtra("w", 6);
		try { dispatchIntent(i); } catch(Exception e) {
			Log.d("msg", "Caught unexpected exception " + e.getMessage());
		}
	}
	public final int clearAll()
	{
		return sendCommand(4,null);
	}
	public final int removeByNumber(int number)
	{
		Bundle b = new Bundle();
		b.putInt("which", number);
		return sendCommand(3,b);
	}
	public final int replaceNotification(int secondsAfterNow,String id,String bodyText,String buttonText,int groupId)
	{
		Bundle b = new Bundle();
		b.putInt("secondsAfterNow", secondsAfterNow);
		b.putString("id", id);
		b.putString("bodyText", bodyText);
		b.putString("buttonText", buttonText);
		b.putInt("groupId", groupId);
		return sendCommand(0,b);
	}
	public final int replaceText(String original,String replace)
	{
		Bundle b = new Bundle();
		b.putString("original", original);
		b.putString("replaceText", replace);
		return sendCommand(5,b);
	}
	public final int removeMatching(boolean isKey,String match)
	{
		Bundle b = new Bundle();
		b.putBoolean("isKey", isKey);
		b.putString("match", match);
		return sendCommand(1,b);
	}
	public final int addNotification(int secondsAfterNow,String id,String bodyText,String buttonText,int groupId)
	{
		Bundle b = new Bundle();
		b.putInt("secondsAfterNow", secondsAfterNow);
		b.putString("id", id);
		b.putString("bodyText", bodyText);
		b.putString("buttonText", buttonText);
		b.putInt("groupId", groupId);
		return sendCommand(2,b);
	}

	public final String getLog()
	{
		return fetchLog();
	}
	
	public class ServiceResultReceiverString extends ResultReceiver {
		final CSRNotificationServiceClient client;
		public FutureTask<String> future;
		public String log;
		
		ServiceResultReceiverString(CSRNotificationServiceClient c)
		{
			super(c.workerHandler);
			client = c;
			future = new FutureTask<String>(new StringResultCallable(this));
		}
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// The text is stored first, and running the future then releases the get in fetchLog.
			log = resultData.getString("log");
			future.run();
		}
	}
	
	public class ServiceResultReceiver extends ResultReceiver {
		final CSRNotificationServiceClient client;
		public FutureTask<Integer> future;
		public int resultCode;
		
		ServiceResultReceiver(CSRNotificationServiceClient c)
		{
			super(c.workerHandler);
			client = c;
			future = new FutureTask<Integer>(new IntegerResultCallable(this));
		}
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// Stores the code, then runs the future so the get in sendCommand returns.
			this.resultCode = resultCode;
			future.run();
		}
	}
}
