package com.galnera.z2h;

import java.util.Comparator;

/**
 * Orders entries by their due time, earliest first.
 */
final class NotificationTimeComparator implements Comparator<NotificationEntry> {
	@Override
	public int compare(NotificationEntry a, NotificationEntry b)
	{
		return Long.compare(a.time, b.time);
	}
}
