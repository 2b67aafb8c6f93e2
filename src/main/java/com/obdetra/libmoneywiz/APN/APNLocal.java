package com.obdetra.libmoneywiz.APN;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;

import java.util.Date;

/**
 * Schedules alarms per scheduled transaction. It keeps their ids as a comma-separated list under
 * SCHEDULED_ALARMS_IDS in LibraryPreferences, which removeAllAlarms uses to cancel them.
 */
public class APNLocal {

	/**
	 *  APN shared instance
	 */
	private static APNLocal instance;
		
	/**
	 * Unique request code
	 */
	private final static int requestCode = 2931;
	
	/**
	 * Obtain a shared instance of APN (push notification (ADPN for android)
	 */
	public static synchronized APNLocal getSharedAPN(){
		if(instance == null){
			instance = new APNLocal();
		}
		return instance;
	}
	
	/**
	 * Add a scheduledTansactionHandler to APN 
	 * @param transactionHandler
	 */
	public synchronized void addTransactionToAPN(ScheduledTransactionHandler transactionHandler){
		
		if(transactionHandler == null || transactionHandler.getId() == null) return;
		
		// Cancelling first means a re-add replaces the earlier alarm instead of stacking a second
		// one.
		removeTransactionFromAPN(transactionHandler);
		
		AlarmManager am = (AlarmManager) AppDelegate.getContext().getSystemService(Context.ALARM_SERVICE);		
		
		// A past execute date falls back to nextExecuteDate. If that is still past, nothing is
		// scheduled and the id list is left as the removal above made it.
		long timeInMiliseconds = transactionHandler.getExecuteDate().getTime();
		
		///compare 
		if(timeInMiliseconds < new Date().getTime()){ // scheduled transaction date is before current date
			
			timeInMiliseconds = transactionHandler.nextExecuteDate().getTime();
		}
		
		//only schedule events that are not in the past
		if(timeInMiliseconds >= new Date().getTime()){		
		
			// We want the alarm to go off when the time is exact
			//avoid applying seconds to alarm
			timeInMiliseconds = DateHelper.dateRemoveSeconds(timeInMiliseconds).getTime();
			
			Intent intent = new Intent(AppDelegate.getContext(), AppDelegate.currentAPNClass);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    // Every PendingIntent shares one request code, so this data URI with the id is what
		    // keeps alarms apart. The remove and cancel-all paths must build an identical intent
		    // for cancel to match.
		    intent.setData(Uri.fromParts("com.obdetra.androidphone", "scheduled_alarm_ID", transactionHandler.getId() + ""));
		    PendingIntent pIntent = PendingIntent.getService(AppDelegate.getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	
		    // When getIsRepeatable is false, a single alarm is set. Otherwise a repeating alarm
		    // uses an interval from duration units and duration.
		    if(!transactionHandler.getIsRepeatable()){
		    	am.set(AlarmManager.RTC, timeInMiliseconds, pIntent);
		    }
		    else{
		    	// Unit 5 is days, 2 is 30-day months, 1 is 365-day years, and any other unit is
		    	// seconds. Example: unit 2 with duration 3 gives 1000 * 2,592,000 * 3 =
		    	// 7,776,000,000 ms.
		    	long interval = 1000; //default is 1 second
		    	if(transactionHandler.getDurationUnits().intValue() == 5){
		    		interval *= 60*60*24; //days period
		    	}
		    	else if(transactionHandler.getDurationUnits().intValue() == 2){
		    		interval *= 60*60*24*30; //months period
		    	}
		    	else if(transactionHandler.getDurationUnits().intValue() == 1){
		    		interval *= 60*60*24*365; //years period
		    	}
		    	interval *= transactionHandler.getDuration();
		    	am.setRepeating(AlarmManager.RTC, timeInMiliseconds, interval, pIntent);
		    }
			
			//save the alarm id
			SharedPreferences mPrefs = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", AppDelegate.MODE_PRIVATE);			
			// Ids are compared trimmed, so an id already present is not appended twice.
			String SCHEDULED_ALARMS_IDS = mPrefs.getString("SCHEDULED_ALARMS_IDS", "");
			
			//add id to preference if lenght>0
			if(!SCHEDULED_ALARMS_IDS.equals(""))
			{
				//check this id doesn't exist in prefs
				String[] vector = SCHEDULED_ALARMS_IDS.split(",");
				boolean found = false;
				
				for(String s : vector)
				{
					if(s.trim().equals(transactionHandler.getId() + ""))
					{
						found = true;
						break;
					}
				}
				
				//id doesn't exist, add it
				if(!found)
				{
					SCHEDULED_ALARMS_IDS += "," + transactionHandler.getId();
				}
			}
			else
			{
				SCHEDULED_ALARMS_IDS = transactionHandler.getId() + "";
			}
			
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putString("SCHEDULED_ALARMS_IDS", SCHEDULED_ALARMS_IDS);	
			
			ed.commit();
		}
	}
	
	/**
	 * Remove a current scheduledtranasction from APN 
	 * @param transactionHandler
	 */
	public synchronized void removeTransactionFromAPN(ScheduledTransactionHandler transactionHandler){
		if(transactionHandler == null || transactionHandler.getId() == null) return;
		
		AlarmManager am = (AlarmManager) AppDelegate.getContext().getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(AppDelegate.getContext(), AppDelegate.currentAPNClass);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    intent.setData(Uri.fromParts("com.obdetra.androidphone", "scheduled_alarm_ID", transactionHandler.getId() + ""));
	    PendingIntent pIntent = PendingIntent.getService(AppDelegate.getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	    
	    // Any failure is logged and swallowed. In that case the stored list may still hold the id.
	    try{	    	
			am.cancel(pIntent);
			Log.e("APN", "Cancelling alarm for: " + Uri.fromParts("com.obdetra.androidphone", "scheduled_alarm_ID", transactionHandler.getId() + ""));
			
			//remove the alarm id
			SharedPreferences mPrefs = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", AppDelegate.MODE_PRIVATE);			
			String SCHEDULED_ALARMS_IDS = mPrefs.getString("SCHEDULED_ALARMS_IDS", "");
			
			
			//check if ID can be found in prefs and remove it
			if(!SCHEDULED_ALARMS_IDS.equals(""))
			{
				//look for this id in prefs
				String[] vector = SCHEDULED_ALARMS_IDS.split(",");	
				int foundIndex = -1;
				
				for(int i=0; i<vector.length; ++i)
				{
					String s = vector[i];
					
					if(s.trim().equals(transactionHandler.getId() + ""))
					{						
						foundIndex = i;
						break;
					}
				}
				
				//found an element at a specific index, lets remove it
				if(foundIndex > -1)
				{
					// The list is rebuilt without the first matching index only. The trailing
					// comma is then dropped, and "5,7" minus 7 gives "5".
					SCHEDULED_ALARMS_IDS = "";
					
					for(int i=0; i<vector.length; ++i)
					{
						String s = vector[i];
						
						if(i != foundIndex)
						{							
							SCHEDULED_ALARMS_IDS += s + ",";
						}						
					}
					
					if(SCHEDULED_ALARMS_IDS.endsWith(","))
					{
						SCHEDULED_ALARMS_IDS = SCHEDULED_ALARMS_IDS.substring(0, SCHEDULED_ALARMS_IDS.length()-1);
					}	
				}	
			}
			
			// The list is written back even when the id was not found.
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putString("SCHEDULED_ALARMS_IDS", SCHEDULED_ALARMS_IDS);
			ed.commit();
			
	    }
	    catch(Exception e){
	    	Log.e("APN", e.toString(), e);
	    }
		
	}
	
	/**
	 * Cancels an alarm for every stored id, then clears the list. An empty list is left untouched.
	 */
	public synchronized void removeAllAlarms(){
		SharedPreferences mPrefs = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", AppDelegate.MODE_PRIVATE);			
		String SCHEDULED_ALARMS_IDS = mPrefs.getString("SCHEDULED_ALARMS_IDS", "");		
		
		if(!SCHEDULED_ALARMS_IDS.equals(""))
		{	
			String[] vector = SCHEDULED_ALARMS_IDS.split(",");			
			for(String s : vector)
			{
		
				AlarmManager am = (AlarmManager) AppDelegate.getContext().getSystemService(Context.ALARM_SERVICE);
				Intent intent = new Intent(AppDelegate.getContext(), AppDelegate.currentAPNClass);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    intent.setData(Uri.fromParts("com.obdetra.androidphone", "scheduled_alarm_ID", s));
			    PendingIntent pIntent = PendingIntent.getService(AppDelegate.getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			    
			    try{	    	
					am.cancel(pIntent);
					Log.e("APN", "Cancelling scheduled transaction");			    	
			    }
			    catch(Exception e){
			    	Log.e("APN", e.toString(), e);
			    }
			}
			
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putString("SCHEDULED_ALARMS_IDS", "");
			ed.commit();
		}		
	}
}
