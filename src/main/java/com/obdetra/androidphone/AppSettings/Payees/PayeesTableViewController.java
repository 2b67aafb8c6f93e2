/*
 * A self-contained list view that loads the current user's payees sorted by name, shows them as
 * striped PayeeCell rows, opens the edit screen on a tap and offers deletion on a long press.
 * Every constructor runs commonInit, which registers for the three payee events with
 * ObdeTraManager and loads data outside the layout editor; the owner calls removeObservers to
 * unregister. Notifications are moved to the UI thread and reload the list, and a created payee is
 * also scrolled into view. getView tags each row with its position, and both click handlers use
 * that tag to index payeesArray.
 */
package com.obdetra.androidphone.AppSettings.Payees;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;

import java.util.ArrayList;

public class PayeesTableViewController extends ListView
	implements NotificationObserver, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	
	/**
	 * Shared by reference with the adapter; reloadData clears and refills it in place so the
	 * adapter sees the new contents.
	 */
	private ArrayList<Payee> payeesArray;
	
	private boolean selfDelete;
	/**
	 * -1 until a long press records a row.
	 */
	private int rowIndexAskingForDeletion;
	private InnerAdapter adapter;
	
	public PayeesTableViewController(Context context) {
		super(context);
		
		commonInit();
	}
	
	public PayeesTableViewController(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    
	    commonInit();
	}

	public PayeesTableViewController(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    
	    commonInit();
	}
	
	private void commonInit() {
		payeesArray = new ArrayList<Payee>();
		rowIndexAskingForDeletion = -1;
		
		this.setDivider(null);
		this.setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
		this.setSelector(android.R.color.transparent);
		OnSwipeTouchListener.setSwipeToGoBackGesture(this, getContext());
		
		super.setOnItemClickListener(this);
		super.setOnItemLongClickListener(this);
		
		ObdeTraManager.addObserver(this, "MWM_EVENT_PAYEE_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_PAYEE_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_PAYEE_DELETED");
        
        // The adapter keeps this list and reads it through its own getCount and getView.
        adapter = new InnerAdapter(getContext(), R.layout.cell_payee, R.id.nameLabel, payeesArray);

		this.setAdapter(adapter);
		
		// The layout editor preview has no manager data to load.
		if (!isInEditMode()) {
			reloadData();
		}
	}
	
	public void reloadData() {
		User user = ObdeTraManager.sharedManager().getUser();
		payeesArray.clear();
        // Re-sorted through ArrayHelper by the "name" key.
        payeesArray.addAll(ArrayHelper.sortPayeeArray(user.payeesSortedArray(), "name", true));
        
        reloadTableData();
	}
	
	public void reloadTableData() {
	    adapter.notifyDataSetChanged();
	}
	
	public void deletePayeeAtIndex() {
		// Uses the row recorded by the last long press, so it must run after onItemLongClick has
		// set it.
		Payee payee = payeesArray.get(rowIndexAskingForDeletion);
		
		selfDelete = true;
		ObdeTraManager.sharedManager().deletePayee(payee);
		selfDelete = false;
		
		reloadData();
	}
	
	@Override
	public void notifDetected(final String notificationName, Object notifObject, final Object userInfo) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (notificationName.equals("MWM_EVENT_PAYEE_CREATED")) {
					// For the created event userInfo is taken to be the new Payee.
					Payee payee = (Payee) userInfo;
					reloadData();
					scrollToPayee(payee);
		            
		        }
		        else if (notificationName.equals("MWM_EVENT_PAYEE_CHANGED")) {
		            reloadData();
		        }
		        else if (notificationName.equals("MWM_EVENT_PAYEE_DELETED")) {
		            reloadData();
		        }
			}
		});
	}
	
	public void removeObservers() {	
		ObdeTraManager.removeObserver(this);
	}
	
	private void scrollToPayee(Payee payee) {
		// Row index after the reload; with a row height of 48 pixels, row 5 scrolls to offset 240.
		final int row = payeesArray.indexOf(payee);
        // Builds and measures a row at the list's width to get one row height, which is applied to
        // all rows.
        final View v = adapter.getView(0, null, this);
        v.measure(View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        
        // Delays 600 ms so the reloaded list has time to lay out before scrolling.
        postDelayed(new Runnable() {
			
			@Override
			public void run() {
				PayeesTableViewController.this.scrollTo(0, row * v.getMeasuredHeight());
			}
		}, 600);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
			long id) {
		// The tag is the row position that getView stored.
		if (v.getTag() != null && (v.getTag() instanceof Integer)) {
			rowIndexAskingForDeletion = (Integer) v.getTag();
			new AlertDialog.Builder(getContext())
			.setMessage(R.string.ALERT_DELETE_PAYEE)
			.setNegativeButton(R.string.BTN_CANCEL, null)
			.setPositiveButton(R.string.BTN_DELETE, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deletePayeeAtIndex();
				}
			}).show();
		}
		
		// Returns true even without a tag, which consumes the long press so it does not also count
		// as a tap.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
		// The tag is an Integer position, read back through its string form.
		int position = Integer.parseInt(v.getTag().toString());
		Bundle extras = new Bundle();
		
		extras.putSerializable("payee", payeesArray.get(position));
		extras.putBoolean("isEditMode", true);
		extras.putInt("lblTitle", R.string.LBL_EDIT_PAYEE);
		
		Intent payeesCreateSettingsActivityIntent = new Intent(getContext(), PayeesCreateSettingsActivity.class);
		payeesCreateSettingsActivityIntent.putExtras(extras);
		getContext().startActivity(payeesCreateSettingsActivityIntent);
	}
	
private class InnerAdapter extends ArrayAdapter<Payee> {

        private ArrayList<Payee> items;

        public InnerAdapter(Context context, int resource, int textViewResourceId, ArrayList<Payee> items) {
            super(context, resource, textViewResourceId);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	PayeeCell cell = null;
        	// Reuses the recycled row when it is a PayeeCell.
        	if (convertView instanceof PayeeCell) {
        		cell = (PayeeCell) convertView;
        	} 
        	if (cell == null) {
        		// Uses the single-argument constructor, the one that inflates the row layout.
        		cell = new PayeeCell(getContext());
        	}
        	cell.setPayee(items.get(position), position);
        	// The position tag read by both click handlers.
        	cell.setTag(position);
        	return cell;
        }
    }

}
