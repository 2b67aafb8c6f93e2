/*
 * Keeps a list of observer and notification-name pairs and hands each posted notification to the
 * observers registered under a matching name. addObserver adds a pair unless an equal one is
 * already listed, removeObserver drops every pair for one observer, and postNotificationName calls
 * notifDetected on each matching pair. All three lock the same list, so observer callbacks run
 * while that lock is held.
 */
package com.obdetra.libmoneywiz.Core.Notifications;

import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.Log;

import java.util.ArrayList;

public class NSNotificationCenter {

		/**
		 * Each entry pairs one observer with one name, so an observer watching several names has
		 * several entries.
		 */
		ArrayList<NotificationItem> listeners = new ArrayList<NSNotificationCenter.NotificationItem>();

		
		private class NotificationItem{
			public NotificationObserver observer = null;
			public String notificationName = null;
		}
	
	public NSNotificationCenter() {
		
	}

	public void addObserver(Object observer, String notificationName){
		synchronized (listeners) {
			boolean found = false;
			
			
			NotificationItem ni = new NotificationItem();
			// The cast fails with ClassCastException when the observer does not implement
			// NotificationObserver.
			ni.observer = (NotificationObserver)observer;
			ni.notificationName = notificationName;
			
			for(NotificationItem niAux:listeners){
				if( niAux.notificationName.equals( notificationName) &&  ObdeTraManager.safeEquals(ni.observer, niAux.observer)  )
				{
					found = true;
					break;
				}
			}
			
			if(!found){
				listeners.add(ni);
			}
		}
		
	}
	
	public void removeObserver(Object observer){
		synchronized (listeners) {
			
			ArrayList<NotificationItem> itemsToBeRemoved = new ArrayList<NotificationItem>();
			
			for(NotificationItem ni:listeners){
				if( ObdeTraManager.safeEquals(ni.observer, observer)) itemsToBeRemoved.add(ni);
			}
			
			// Matches are collected first and removed after the loop so the list is not changed
			// while it is being iterated.
			listeners.removeAll(itemsToBeRemoved);
			
		}
	}
	
	public void postNotificationName(String notificationName,Object object, Object userInfo){
		synchronized (listeners) {
			
			// Iterates a copy so a callback that adds or removes observers on this thread does not
			// disturb the loop.
			for(NotificationItem ni:new ArrayList<NotificationItem>(listeners)){
				if( ObdeTraManager.safeEquals(ni.notificationName, notificationName))
				{	
					try{
						ni.observer.notifDetected(notificationName, object, userInfo);
					}catch(Exception e){
						// A failing observer is logged, and the remaining observers still receive
						// the notification.
						Log.e("postNotificationName", "error posting " + notificationName, e);
					}
				}
			}
			
		}
	}
	
}
