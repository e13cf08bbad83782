package com.galnera.z2h;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

//Queue all intents to the service, and this can handle them.
public class CSRNotificationService extends IntentService {
	private CSRNotificationManager mnotify;
	private Context mc;
	public CSRNotificationService(Context c)
	{
		super("CSRNotificationService");
		mc = c;
	}
	public CSRNotificationService() {
	    super("CSRNotificationService");
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
    /**
     * Operations 0 to 5 and 9 reply through the receiver in 'p'. Operations 6 to 8 send no reply.
     */
    @Override
	public void onHandleIntent(Intent intent) {  
    	//'w' selects the operation, "getMainObbPath" carries the parameters and 'p' the result receiver
		try {
			// One manager is created per service instance and loaded from preferences the first
			// time an intent arrives.
			if(mnotify == null)
			{
				if(mc == null)
					mc = getApplicationContext();
				mnotify = new CSRNotificationManager(mc);				
			}
			Bundle b;
			ResultReceiver p;
			switch(intent.getIntExtra("w", -1))
			{
				case 0:{
					b = intent.getBundleExtra("getMainObbPath");
					p = intent.getParcelableExtra("p");
					// A missing 'p' or bundle throws, and the exception is only logged, so the
					// caller gets no reply and its wait times out.
					p.send(mnotify.replaceNotification(b.getInt("secondsAfterNow"), b.getString("id"), b.getString("bodyText"), b.getString("buttonText"), b.getInt("groupId")),null);
					}break;
				case 1:
					{
						b = intent.getBundleExtra("getMainObbPath");
						p = intent.getParcelableExtra("p");
						p.send(mnotify.removeMatching(b.getBoolean("isKey"), b.getString("match"), true),null);
						}break;
				case 2:{
					b = intent.getBundleExtra("getMainObbPath");
					p = intent.getParcelableExtra("p");
					p.send(mnotify.addNotification(b.getInt("secondsAfterNow"), b.getString("id"), b.getString("bodyText"), b.getString("buttonText"), b.getInt("groupId")),null);
					}break;
				case 3:{
					b = intent.getBundleExtra("getMainObbPath");
					p = intent.getParcelableExtra("p");
					p.send(mnotify.removeByNumber(b.getInt("which")),null);
					}break;
				case 4:{
					p = intent.getParcelableExtra("p");
					p.send(mnotify.clearAll(),null);
					}break;
				case 5:{
					b = intent.getBundleExtra("getMainObbPath");
					p = intent.getParcelableExtra("p");
					p.send(mnotify.replaceText(b.getString("original"),b.getString("replaceText")),null);
					}break;
				case 6:{
						mnotify.showNotifications();
					}break;
				case 7:{
						mnotify.removeFired();
					}break;
				case 8:{
							b = intent.getBundleExtra("getMainObbPath");
							mnotify.pruneGroup(b.getInt("groupId",-1));
					} break;
				case 9:{
							String str = mnotify.describeNotifications();
							b = new Bundle();
							b.putString("log", str);
							p = intent.getParcelableExtra("p");
							p.send(0, b);
					} break;
			}
		}catch(Exception e)
		{
			Log.d("msg", "Caught unexpected exception " + e.getMessage());
		}
	}	
}
