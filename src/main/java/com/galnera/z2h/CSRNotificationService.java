/*
 * Runs one notification-manager operation per intent. The int extra "w" picks the operation, the
 * bundle under "getMainObbPath" holds its arguments, and most operations return an int through the
 * ResultReceiver in "p". The manager is built on first use and kept for the life of this service
 * object. The client may also create an instance with a context and call onHandleIntent directly
 * on its own thread.
 */
package com.galnera.z2h;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

//Queue all intents to the service, and this can handle them.
public class CSRNotificationService extends IntentService {
	private CSRNotificationManager manager;
	private Context context;
	/**
	 * Used when the client handles an intent inline. The given context is kept so onHandleIntent
	 * never calls getApplicationContext on an instance the system did not start.
	 */
	public CSRNotificationService(Context c)
	{
		super("CSRNotificationService");
		context = c;
	}
	public CSRNotificationService() {
	    super("CSRNotificationService");
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
    @Override
	public void onHandleIntent(Intent intent) {  
    	//'w' selects the operation, "getMainObbPath" carries the parameters and 'p' the result receiver
		try {
			if(manager == null)
			{
				if(context == null)
					context = getApplicationContext();
				manager = new CSRNotificationManager(context);				
			}
			Bundle b;
			ResultReceiver p;
			// A missing or unknown "w" (default -1) matches no case and does nothing. Results
			// travel as the result code; case 9 sends 0 with the text under "log", and cases 6 to
			// 8 send nothing.
			switch(intent.getIntExtra("w", -1))
			{
				case 0:{
					b = intent.getBundleExtra("getMainObbPath");
					p = intent.getParcelableExtra("p");
					p.send(manager.replaceNotification(b.getInt("secondsAfterNow"), b.getString("id"), b.getString("bodyText"), b.getString("buttonText"), b.getInt("groupId")),null);
					}break;
				case 1:
					{
						b = intent.getBundleExtra("getMainObbPath");
						p = intent.getParcelableExtra("p");
						p.send(manager.removeMatching(b.getBoolean("isKey"), b.getString("match"), true),null);
						}break;
				case 2:{
					b = intent.getBundleExtra("getMainObbPath");
					p = intent.getParcelableExtra("p");
					p.send(manager.addNotification(b.getInt("secondsAfterNow"), b.getString("id"), b.getString("bodyText"), b.getString("buttonText"), b.getInt("groupId")),null);
					}break;
				case 3:{
					b = intent.getBundleExtra("getMainObbPath");
					p = intent.getParcelableExtra("p");
					p.send(manager.removeByNumber(b.getInt("which")),null);
					}break;
				case 4:{
					p = intent.getParcelableExtra("p");
					p.send(manager.clearAll(),null);
					}break;
				case 5:{
					b = intent.getBundleExtra("getMainObbPath");
					p = intent.getParcelableExtra("p");
					p.send(manager.replaceText(b.getString("original"),b.getString("replaceText")),null);
					}break;
				case 6:{
						manager.showNotifications();
					}break;
				case 7:{
						manager.removeFired();
					}break;
				case 8:{
							b = intent.getBundleExtra("getMainObbPath");
							manager.pruneGroup(b.getInt("groupId",-1));
					} break;
				case 9:{
							String str = manager.describeNotifications();
							b = new Bundle();
							b.putString("log", str);
							p = intent.getParcelableExtra("p");
							p.send(0, b);
					} break;
			}
		}catch(Exception e)
		{
			// A missing bundle or receiver surfaces here as an exception. It is only logged, so a
			// client waiting on a result times out.
			Log.d("msg", "Caught unexpected exception " + e.getMessage());
		}
	}	
}
