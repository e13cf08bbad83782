package com.galnera.z2h;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One scheduled notification. Entries keep Object's identity equality: the manager's set and its
 * groups hold the same objects.
 */
final class NotificationEntry {
	long time;
	String tag;
	String message;
	String button;
	int number;
	boolean fired;
	int groupId;

	NotificationEntry(int secondsAfterNow, String tag, String message, String button, int number, int groupId)
	{
		this.time = System.currentTimeMillis() + secondsAfterNow * 1000L;
		this.tag = tag;
		this.message = message;
		this.button = button;
		this.number = number;
		this.fired = false;
		this.groupId = groupId;
	}

	/**
	 * Reads the one-letter keys that saveNotifications writes; a missing key throws.
	 */
	NotificationEntry(JSONObject jso) throws JSONException
	{
		time = jso.getLong("T");
		tag = jso.getString("I");
		message = jso.getString("M");
		button = jso.getString("B");
		number = jso.getInt("N");
		fired = jso.getBoolean("F");
		groupId = jso.getInt("G");
	}
}
