package com.galnera.z2h;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of one groupId, shown under notificationId.
 */
final class NotificationGroup {
	int groupId;
	int notificationId;
	final List<NotificationEntry> entries = new ArrayList<NotificationEntry>();
}
