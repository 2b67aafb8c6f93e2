/*
 * Holds a notification's name, its attached object and a userInfo map that the constructor leaves
 * null.
 */
package com.obdetra.libmoneywiz.Core.Notifications;

import java.util.HashMap;

public class NSNotification {
	public String name;
	public Object object;
	public HashMap<String,Object> userInfo;
	
	public NSNotification(String name, Object _object){
		this.name = name;
		this.object = _object;
	}
	
}
