package com.obdetra.libmoneywiz.Core.Notifications;

/**
 * Receives the notifications it was added for in NSNotificationCenter.
 */
public interface NotificationObserver {
	public void notifDetected(String notificationName, Object notifObject, Object userInfo);
}
