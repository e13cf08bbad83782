/*
 * Keeps a persistent set of scheduled notification entries, mirrors them into groups by group id,
 * and turns the due ones into one combined system notification. Operations that change entries
 * then call saveNotifications, which writes the set to SharedPreferences as JSON and re-arms a
 * single alarm for the earliest unfired entry. The groups hold the same entry objects as the set,
 * so an edit to an entry shows in both. When the alarm fires, NotificationIntent starts a client
 * that asks the service for showNotifications. That method marks due entries fired and merges
 * their new messages with the text already shown, which is stored as CURRENT_NOTIFICATION and
 * NOTIFICATION_COUNT until clearDisplayState resets it.
 */
package com.galnera.z2h;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CSRNotificationManager {
	private static final String NOTIFICATION_CHANNEL_ID = "NOTIFICATION_CHANNEL_0001";
	/**
	 * Id of the one posted notification: showNotifications always posts under it, and its decimal
	 * text is the delete intent's action. A group's notificationId is groupId plus this, e.g.
	 * group 2 gives 3164.
	 */
	private static final int NOTIFICATION_ID = 3162;
	
	/**
	 * Groups in creation order. A group's position in this list is what removeFromGroup returns
	 * and what pruneGroup and removeFired use as an index.
	 */
	private List<NotificationGroup> groups;
	private StringBuilder displayText = new StringBuilder("");
	
	private SharedPreferences prefs;
	/**
	 * The full entry set that gets persisted. As a HashSet, its iteration order follows neither
	 * insertion nor time.
	 */
	private Set<NotificationEntry> notifications;
	private Context context;
	/**
	 * Next serial handed out by addNotification. It is saved as NEXT_NUMBER, so serials keep
	 * rising across restarts.
	 */
	private int nextNumber;
	

	/**
	 * Finds the group holding this exact object (reference equality, not equals), drops the entry
	 * and returns that group's position, or -1. In both cases the posted notification and the
	 * stored display text are cleared.
	 */
	private int removeFromGroup(NotificationEntry entry)
	{
		int index = 0;
		for(NotificationGroup group : groups)
		{
			for(Iterator<NotificationEntry> i = group.entries.iterator(); i.hasNext();)
			{
				NotificationEntry n = i.next();
				if(n == entry)
				{
					Log.d("msg", "Removing notification: " + entry.message + " from group: " + group.groupId);
					i.remove();
					clearDisplayState();
					return index;
				}
			}
			index++;
		}
		Log.d("msg", "Called RemoveFromGroup on notification: " + entry.message + " but it was not in any group!!!");
		clearDisplayState();
		return -1;
	}
	/**
	 * Appends the entry to the first group with the same groupId, or creates a group for it;
	 * nothing happens when groups is null.
	 */
	private void addToGroup(NotificationEntry entry)
	{
		if(groups != null)
		{
			for(int i = 0; i < groups.size(); ++i)
			{
				if(groups.get(i).groupId == entry.groupId)
				{
					Log.d("msg", "Adding notification " + entry.message + " to group " + entry.groupId);
					groups.get(i).entries.add(entry);
					return;
				}
			}
			Log.d("msg", "Creating notification group "  + entry.groupId + " for notification " + entry.message + " " + NOTIFICATION_ID + entry.groupId);
			NotificationGroup ng = new NotificationGroup();
			ng.groupId = entry.groupId;
			ng.notificationId = entry.groupId + NOTIFICATION_ID;
			ng.entries.add(entry);
			groups.add(ng);
		}
	}
	/**
	 * Builds groups from the entries loaded by the constructor, matching them the same way as
	 * addToGroup. A null groups throws, so that the constructor's catch logs it.
	 */
	private void regroupAll() throws Exception
	{
		for(NotificationEntry entry : notifications)
		{
			boolean grouped = false;
			if(groups == null)	
				throw new Exception("mGroupedNotifications is null!!!");
			for(int i = 0; i < groups.size(); ++i)
			{
				if(groups.get(i).groupId == entry.groupId)
				{
					Log.d("msg", "Creating notification group "  + entry.groupId + " for notification " + entry.message + " " + NOTIFICATION_ID + entry.groupId);
					groups.get(i).entries.add(entry);
					grouped = true;
					break;
				}
			}
			if(!grouped)
			{
				Log.d("msg", "Creating notification group "  + entry.groupId + " for notification " + entry.message + " " + NOTIFICATION_ID + entry.groupId);
				NotificationGroup ng = new NotificationGroup();
				ng.groupId = entry.groupId;
				ng.notificationId = entry.groupId + NOTIFICATION_ID;
				ng.entries.add(entry);
				groups.add(ng);				
			}
		}
	}
	/**
	 * Writes the serial counter and each entry as a JSON object with one-letter keys, then
	 * replaces the pending alarm with one for the earliest unfired entry. Failures are logged and
	 * swallowed, so callers never learn that a save failed.
	 */
	private void saveNotifications()
	{
		try {
			SharedPreferences.Editor e = prefs.edit();
			e.putInt("NEXT_NUMBER", nextNumber);
			JSONArray jna = new JSONArray();
			// 0 means no alarm has been chosen yet, so an unfired entry whose time is 0 counts as
			// none.
			long nextalarm = 0;
			for(NotificationEntry entry:notifications)
			{
				JSONObject jso = new JSONObject();
				jso.put("T", entry.time);
				jso.put("I", entry.tag);
				jso.put("M", entry.message);
				jso.put("B", entry.button);
				jso.put("N", entry.number);
				jso.put("F", entry.fired);
				jso.put("G", entry.groupId);
				jna.put(jso);
				// Keeps the smallest time among unfired entries. Trace: fired at 5000, unfired at
				// 3000 and 4000 gives 3000 in any iteration order.
				if(entry.time < nextalarm || nextalarm == 0)
					if(!entry.fired) nextalarm = entry.time;
			}
			Log.d("msg", "Saving notifications " + jna.toString());
			e.putString("NOTIFICATIONS", jna.toString());
			e.commit();
			AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent serviceIntent = new Intent(context, NotificationIntent.class);
			// Same target and request code on every call, so FLAG_CANCEL_CURRENT and the cancel
			// below drop the earlier alarm. With nothing unfired, no alarm is left set.
			PendingIntent alarmIntent = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			alarmMgr.cancel(alarmIntent);
			if(nextalarm != 0)
			{
				Log.d("msg", "RescheduleAlarm for "+(nextalarm-System.currentTimeMillis())/1000);
				// RTC takes wall-clock milliseconds, so entry times are epoch times. Unlike
				// RTC_WAKEUP, it does not wake a sleeping device.
				alarmMgr.set(AlarmManager.RTC, nextalarm, alarmIntent);
			}
		} catch (Exception e1) {
			Log.d("msg", "Caught unexpected exception " + e1.getMessage());
		}
	}
	
	/**
	 * Empties the built text and the count, stores an empty CURRENT_NOTIFICATION with count 0 so
	 * the next show starts fresh, and cancels every notification this app has posted.
	 */
	private void clearDisplayState()
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		displayText.setLength(0);
		notificationCount = 0;
		SharedPreferences.Editor e = prefs.edit();
		e.putString("CURRENT_NOTIFICATION", "");
		e.putInt("NOTIFICATION_COUNT", 0);
		e.commit();
		notificationManager.cancelAll();
	}
	/**
	 * An empty tag removes entries by message; any other tag removes them by tag. Returns how many
	 * were removed, not the new entry's serial.
	 */
	public final int replaceNotification(int secondsAfterNow,String tag,String message,String button,int groupId)
	{ // Operation 0
		int res = tag.equals("") ? removeMatching(false,message,false) : removeMatching(true,tag,false);
		addNotification(secondsAfterNow,tag,message,button, groupId);
		return res;
	}
	/**
	 * Removes entries whose tag (use_tag true) or message (false) equals str; showMessages is only
	 * logged. Saving and clearing the display happen only when something was removed.
	 */
	public final int removeMatching(boolean use_tag, String str, boolean showMessages)
	{ // Operation 1
	
		Log.d("msg", "Remove " + use_tag + " " + str + " " + showMessages);
		
		int removed = 0;
		for(Iterator<NotificationEntry> i = notifications.iterator(); i.hasNext();)
		{
			NotificationEntry n = i.next();
			// An entry is skipped unless the field chosen by use_tag equals str. For example, with
			// use_tag true and str "a", a tag of "a" is removed whatever its message.
			if((!use_tag || !n.tag.equals(str)) && (use_tag || !n.message.equals(str))) continue;
			removeFromGroup(n);
			// Removing through the iterator keeps the HashSet walk valid; removing from
			// notifications directly would throw ConcurrentModificationException.
			i.remove();
			removed++;
		}
		Log.d("msg", "-> " + removed);
		if(removed > 0)
		{
			saveNotifications();
			clearDisplayState();
		}
		return removed;
	}
	
	/**
	 * Returns how many entries existed, but still resets groups, the posted notification and the
	 * stored display state when there were none.
	 */
	public final int clearAll()
	{ // Operation 4
		int removed = notifications.size();
		Log.d("msg", "ClearAll -> " + removed);
		if(removed>0)
		{
			notifications.clear();
			// Saving the empty set also cancels the alarm, since no unfired entry remains.
			saveNotifications();
		}
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		groups.clear();
		displayText.setLength(0);
		notificationCount = 0;
		SharedPreferences.Editor e = prefs.edit();
		e.putString("CURRENT_NOTIFICATION", "");
		e.putInt("NOTIFICATION_COUNT", 0);
		e.commit();
		return removed;
	}
	public final int addNotification(int secondsAfterNow,String tag,String message,String button, int groupId)
	{ // Operation 2
		int number = nextNumber++;
		Log.d("msg", "Add " + number + " " + secondsAfterNow + " " + tag + " " + message + " " + groupId);
		NotificationEntry n = new NotificationEntry(secondsAfterNow,tag,message,button,number, groupId);
		
		notifications.add(n);
		addToGroup(n);
		// Saving here re-arms the alarm, so a new entry due sooner moves it earlier.
		saveNotifications();
		return number;	
	}
	public final int removeByNumber(int number)
	{ // Operation 3
		int removed = 0;
		for(Iterator<NotificationEntry> i = notifications.iterator(); i.hasNext();)
		{
			NotificationEntry n = i.next();
			if(n.number != number) continue;
			removeFromGroup(n);
			i.remove();
			removed++;
		}
		Log.d("msg", "Remove " + number + " -> " + removed);
		if(removed > 0)
		{
			saveNotifications();
			clearDisplayState();
		}
		return removed;
	}
	/**
	 * Replaces every literal occurrence in each message and counts changed entries, not
	 * occurrences: "a-b-a" with a to x becomes "x-b-x" and counts 1. Text that is already posted
	 * is left untouched.
	 */
	public final int replaceText(String whatMatch, String whatChange)
	{ // Operation 5
		Log.d("msg", "Replace '" + whatMatch +"' -> '" +whatChange + "'");
		int replaced = 0;
		for(NotificationEntry n:notifications)
		{
			String new_message = n.message.replace(whatMatch, whatChange);
			if(!new_message.equals(n.message))
			{
				replaced++;
				n.message = new_message;
			}
		}
		Log.d("msg", "-> " + replaced);
		if(replaced > 0)
			saveNotifications();
		return replaced;		
	}
	/**
	 * Removes all entries with this groupId; removeFromGroup clears the display for each one
	 * removed. The display is cleared again when groupId is also a valid position in groups, since
	 * it is used as an index there.
	 */
	public final void pruneGroup(int groupId)
	{ // Operation 8
		Log.d("msg", "Prune group " + groupId);
		int removed = 0;
		for(Iterator<NotificationEntry> i = notifications.iterator(); i.hasNext();)
		{
			NotificationEntry n = i.next();
			if(n.groupId != groupId) continue;
			removed++;
			removeFromGroup(n);
			i.remove();
		}
		Log.d("msg", "-> " + removed);
		if(removed > 0)
			saveNotifications();
		if(groupId >= 0 && groupId < groups.size())
		{
			Log.d("msg", "Canceling notification: " + groups.get(groupId).notificationId);
			clearDisplayState();
		}
	}
	/**
	 * Builds a debugging dump sorted with NotificationTimeComparator, one block per entry, with
	 * times in GMT as month name, day, year, then 12-hour time. An empty set gives "".
	 */
	public final String describeNotifications()
	{ // Operation 9
		String res = "";
		ArrayList<NotificationEntry> ne = new ArrayList<NotificationEntry>(notifications);
		Collections.sort(ne,new NotificationTimeComparator());
		for(NotificationEntry n:ne)
		{
			SimpleDateFormat df = new SimpleDateFormat("MMMM d, yyyy 'at' h:mm a");
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			res += "Time:" + df.format(n.time) + ", Number:" + n.number + ", Fired:" + n.fired + " GroupID:" + n.groupId + "\nTAGID:" + n.tag + "\nMessage: " + n.message + "\nButton:  " + n.button + "\n\n";
		}
		return res;		
	}
	/**
	 * Drops every entry that showNotifications has marked fired. changedGroup keeps only the
	 * position from the last removal and only decides whether to clear the display.
	 */
	public final void removeFired()
	{ // Operation 7
		int removed = 0;
		int changedGroup = -1;
		for(Iterator<NotificationEntry> i = notifications.iterator(); i.hasNext();)
		{
			NotificationEntry n = i.next();
			if(!n.fired) continue;
			removed++;
			changedGroup = removeFromGroup(n);
			i.remove();
		}
		Log.d("msg", "-> " + removed);
		if(removed > 0)
			saveNotifications();
		if(changedGroup >= 0)
		{
			Log.d("msg", "Canceling notification: " + groups.get(changedGroup).notificationId);
			clearDisplayState();
		}
	}
	
	
	/**
	 * Loads the serial counter and the JSON entries from a private prefs file named after this
	 * class, skipping entries that fail to parse, then builds the groups. Any other failure is
	 * logged and leaves whatever was already loaded; a corrupt NOTIFICATIONS string gives an empty
	 * set.
	 */
	public CSRNotificationManager(Context c)
	{
		notificationCount = 0;
		context = c;
		nextNumber = 0;
		notifications = new HashSet<NotificationEntry>();
		groups = new ArrayList<NotificationGroup>();
		displayText = new StringBuilder("");
		prefs = context.getSharedPreferences(CSRNotificationManager.class.getName(), Context.MODE_PRIVATE);
		try {
			nextNumber = prefs.getInt("NEXT_NUMBER", 0);
			JSONArray jna = new JSONArray(prefs.getString("NOTIFICATIONS", "[]"));
			Log.d("msg", "Loading notifications " + jna.toString());
			for(int i = 0; i < jna.length(); i++)
			{
				try {
					JSONObject jso = jna.getJSONObject(i);
					notifications.add(new NotificationEntry(jso));						
				} catch(Exception da) {
					//Broken entries are skipped
				}
			}
			regroupAll();
		} catch(Exception da) {
			Log.d("msg", "Caught unexpected exception " + da.getMessage());
		}
	}
	
	/**
	 * Field initializers run before the constructor body, so this field is set to 0 even though it
	 * is declared after the constructor.
	 */
	private int notificationCount = 0;
	
	/**
	 * In each group, due entries (time at or before now) are marked fired and reduced to distinct
	 * messages at their latest time. Messages not already in the stored text are added in time
	 * order and counted. The stored text goes after the new lines, and the text and count are
	 * saved for the next call.
	 */
	public final void showNotifications()
	{ // Operation 6
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Title and icon are looked up by resource name in the app's package.
		String title = context.getString(context.getResources().getIdentifier("app_name", "string", context.getPackageName()));
		int iconId = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());
		long now = System.currentTimeMillis();
		Log.d("msg", "Show: Now " + now + " Groups " + groups.size());
		
		String storedText = prefs.getString("CURRENT_NOTIFICATION", "");
    	this.displayText = new StringBuilder(); 
    	int newCount = 0;
    	// The count starts from the stored value, so it accumulates across calls until
    	// clearDisplayState or clearAll resets it.
    	notificationCount = prefs.getInt("NOTIFICATION_COUNT", 0);
		
    	NotificationCompat.Builder mBuilder =
			    new NotificationCompat.Builder(context)
    	.setSmallIcon(iconId)
    	.setContentTitle(title);
		
    	NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();

		for(int i = 0; i < groups.size(); ++i)
		{
			 newCount=0;
			NotificationGroup g = groups.get(i);
			HashMap<String, Long> notifyMap = new HashMap<String, Long>();
			Log.d("msg", "Show: Group " + g.groupId + " Notifies " + g.entries.size());
			
			for(NotificationEntry ne: g.entries)
			{
				Log.d("msg", "Should show " + ne.time + "<" + now + " body:"  + ne.message);
				if(ne.time <= now)
				{
					ne.fired = true;
					Log.d("msg", "Found fired '" + ne.message + "' @ " + ne.time);
					// Duplicate messages collapse into one key and the latest due time wins: "Hi"
					// at 1000 and at 3000 keeps 3000.
					if(notifyMap.containsKey(ne.message))
					{
						long entry_time = notifyMap.get(ne.message);
						if(entry_time < ne.time)
							notifyMap.put(ne.message, ne.time);
					} else {
						notifyMap.put(ne.message, ne.time);						
					}
				}
			}
			if(!notifyMap.isEmpty())
			{
				// Sort messages by time, shifting equal times so none is lost
				TreeMap<Long, String> sortedNotifications = new TreeMap<Long, String>();
				for(String o:notifyMap.keySet())
				{
					long newtime = notifyMap.get(o);
					// TreeMap keys must be unique, so a clash bumps the time by 1 ms: two messages
					// at 1000 end up at 1000 and 1001, and neither is lost.
					while(sortedNotifications.containsKey(newtime))
						newtime += 1;
					sortedNotifications.put(newtime,o);
				}
				Log.d("msg", "Showing group " + g.groupId + " " + sortedNotifications.size() + " notifications, most recent " + sortedNotifications.lastEntry().getValue());
				for(Long o:sortedNotifications.keySet())
				{
					String msg = sortedNotifications.get(o);
					Log.d("msg", "addLine: " + msg);					
					// Wrapping both sides in newlines matches whole lines only: stored
					// "Hello\nBye" skips "Bye" but not "By".
					if(!("\n" + storedText + "\n").contains("\n" + msg + "\n")){
						this.displayText.append(msg);
						this.displayText.append("\n");
						newCount++;
					}
				}
			}
			// newCount is reset at the top of each group, so this adds each group's new lines
			// once.
			notificationCount+=newCount;
		}
		
		// Each new line ends in a newline, so the stored text follows directly: new "C\n" and
		// stored "A\nB" give "C\nA\nB". With nothing stored, the trailing newline is trimmed
		// instead.
		if(!storedText.isEmpty()){
			this.displayText.append(storedText);
		}else {
			if (this.displayText.length() > 0) {
				this.displayText.setLength(this.displayText.length() - 1);
			}
		}

		style.bigText(this.displayText.toString());
    	mBuilder.setStyle(style);
    	
    	mBuilder.setWhen(now);
    	mBuilder.setAutoCancel(true);
    	mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);

    	if(notificationCount>1){
    		mBuilder.setContentInfo("(" +notificationCount+")");
    		mBuilder.setContentText(displayText.toString().split("\n")[0]);
        }

		PendingIntent mainIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(context, CSRTaskSwitchIntent.class),
				PendingIntent.FLAG_CANCEL_CURRENT);
    	mBuilder.setContentIntent(mainIntent);
    	
		Intent clearIntent = new Intent(context, DeleteIntent.class);
		// The action carries NOTIFICATION_ID as text, and DeleteIntent parses it back when the
		// notification is dismissed.
		clearIntent.setAction(String.valueOf(NOTIFICATION_ID));
		PendingIntent piClear = PendingIntent.getService(context, 0, clearIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		mBuilder.setDeleteIntent(piClear);
    	// Sets the collapsed text to the whole display text, replacing the first-line text set
    	// above.
    	mBuilder.setContentText(displayText.toString());
		mBuilder.build();
    	
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString("CURRENT_NOTIFICATION", this.displayText.toString());
    	editor.putInt("NOTIFICATION_COUNT", notificationCount);
    	editor.commit();
    	    	
    	 // Channels exist only from API 26 (O). This channel has no sound but vibrates and shows
    	 // red lights.
    	 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		     NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
						 "NOTIFICATION_CHANNEL_NAME",
					        NotificationManager.IMPORTANCE_MAX);
			 channel.enableLights(true);
			 channel.setLightColor(Color.RED);
			 channel.setSound(null,null);
			 channel.enableVibration(true);
			 channel.setVibrationPattern(new long[]{100, 200, 100, 200});
		     mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
		     notificationManager.createNotificationChannel(channel);
		 }
		
		// The same id is used every time, so this replaces the previous notification instead of
		// adding one.
		notificationManager.notify(NOTIFICATION_ID, mBuilder.build()); 
		
		// Persists the fired flags set above and moves the alarm past entries that have now fired.
		saveNotifications();
	}
	///NotificationIntent
	public static class NotificationIntent extends IntentService {
		/**
		 * Target of the alarm set by saveNotifications.
		 */
		public NotificationIntent() {
			super("CSRNotificationIntent");
		}
		@Override
		protected void onHandleIntent(Intent intent) {
			// cleanOnStart true and notifyOnStart false, so the client only asks the service to
			// show due notifications (operation 6).
			CSRNotificationManager.initialize();
			new CSRNotificationServiceClient(this.getApplicationContext(),true,false);
		}
	}
	public static class DeleteIntent extends IntentService {
		
		public DeleteIntent() {
			super("CSRDeleteIntent");
		}
		@Override
		protected void onHandleIntent(Intent intent) {
			CSRNotificationManager.initialize();
			// The action is NOTIFICATION_ID's text, so this passes groupId 3162 and the client
			// asks the service to prune that group (operation 8).
			new CSRNotificationServiceClient(this.getApplicationContext(),Integer.parseInt(intent.getAction()));
		}
		
	}
	public static void initialize() {
		
	}
	
}
