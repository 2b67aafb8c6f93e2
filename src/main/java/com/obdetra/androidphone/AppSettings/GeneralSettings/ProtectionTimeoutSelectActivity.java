/*
 * Lets the user pick how long before the PIN is asked for again, from seven fixed choices, and
 * returns the pick to the caller. The current value comes from the shared manager in seconds.
 * setTimeout maps it to a row index, which the adapter marks with a checkmark. selectionTitles and
 * selectionValues are parallel lists in the same order, with values in minutes, and a tap returns
 * the chosen minutes converted to seconds. timeoutToString maps seconds back to the same labels.
 */
package com.obdetra.androidphone.AppSettings.GeneralSettings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.ModalActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;

import java.util.ArrayList;
import java.util.List;

public class ProtectionTimeoutSelectActivity extends ModalActivity implements AdapterView.OnItemClickListener {

	private List<String> selectionTitles = new ArrayList<String>();
	/**
	 * Minutes, index-aligned with selectionTitles; onItemClick multiplies by 60, so the returned
	 * value is in seconds.
	 */
	private int selectionValues[] = {0, 1, 5, 10, 15, 30, 60};
	private int timeout;
	
	private InnerAdaper adapter;
	private ListView tblData;
	/**
	 * The row drawn as checked. It starts at 1 and changes only when the stored timeout matches
	 * one of the seven known second values.
	 */
	private int selectedButtonIndex = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE); // custom title
		
		super.onCreate(savedInstanceState);
		

		/*** set content ***/
        setContentView( R.layout.layout_select_language_modal );
        
        TextView titleView = (TextView) findViewById(R.id.lblTitle);
        titleView.setText(R.string.LBL_REQUEST_PIN_PASSWORD_AFTER);
        
        // Must run before the adapter is built so the first draw marks the stored choice.
        setTimeout(ObdeTraManager.sharedManager().protectionTimeout());
        
    	// This order must match selectionValues, since the tapped index picks both the title and
    	// the value.
    	selectionTitles.add(getResources().getString(R.string.LBL_IMMEDIATELY));
    	selectionTitles.add(getResources().getString(R.string.LBL_1_MIN));
		selectionTitles.add(getResources().getString(R.string.LBL_5_MIN));
    	selectionTitles.add(getResources().getString(R.string.LBL_10_MIN));
    	selectionTitles.add(getResources().getString(R.string.LBL_15_MIN));
    	selectionTitles.add(getResources().getString(R.string.LBL_30_MIN));
    	selectionTitles.add(getResources().getString(R.string.LBL_60_MIN));
		
        /* 
         * Header / tables 
         */
        tblData = (ListView) findViewById(R.id.tblData);
        tblData.setDivider(null);
        
		tblData.setCacheColorHint( getResources().getColor(R.color.color_tblCacheColorHint));
		tblData.setSelector(android.R.color.transparent);
		
        adapter = new InnerAdaper(this, 0, 0, selectionTitles);
        tblData.setAdapter(adapter);
        tblData.setOnItemClickListener(this);
        
        /*** back button ***/
        Button btnBack = (Button) findViewById(R.id.btnBack);
        // Routes through onBackPressed so this button closes the screen the same way as the system
        // back key.
        btnBack.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View v) {
	        	  ProtectionTimeoutSelectActivity.this.onBackPressed();
	          }
	      });
    }
	
	/**
	 * Maps seconds to a row. Example: 900 seconds is 15 minutes, row 4. Any other value leaves the
	 * index as it was.
	 */
	private void setTimeout(int timeout) {
		this.timeout = timeout;

		switch (this.timeout) {
		case 0:
			this.selectedButtonIndex = 0;
			break;
		case 60:
			this.selectedButtonIndex = 1;
			break;
		case 300:
			this.selectedButtonIndex = 2;
			break;
		case 600:
			this.selectedButtonIndex = 3;
			break;
		case 900:
			this.selectedButtonIndex = 4;
			break;
		case 1800:
			this.selectedButtonIndex = 5;
			break;
		case 3600:
			this.selectedButtonIndex = 6;
			break;
		}
	}
	
	/**
	 * Uses the same seconds-to-label mapping as setTimeout, but an unknown value falls back to the
	 * immediately label. It reads resources through AppDelegate's context, so it needs no activity
	 * instance.
	 */
	public static String timeoutToString(int timeoutOfType) {
		String timeout;
		
		Context ctx = AppDelegate.getContext();
		switch (timeoutOfType) {
		case 0:
			timeout = ctx.getResources().getString(R.string.LBL_IMMEDIATELY);
			break;
		case 60:
			timeout = ctx.getResources().getString(R.string.LBL_1_MIN);
			break;
		case 300:
			timeout = ctx.getResources().getString(R.string.LBL_5_MIN);
			break;
		case 600:
			timeout = ctx.getResources().getString(R.string.LBL_10_MIN);
			break;
		case 900:
			timeout = ctx.getResources().getString(R.string.LBL_15_MIN);
			break;
		case 1800:
			timeout = ctx.getResources().getString(R.string.LBL_30_MIN);
			break;
		case 3600:
			timeout = ctx.getResources().getString(R.string.LBL_60_MIN);
			break;
		default:
			timeout = ctx.getResources().getString(R.string.LBL_IMMEDIATELY);
			break;
		}
		
		return timeout;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
		Intent returnIntent = new Intent();
		// Example: tapping row 3 returns 10 × 60 = 600. The value is only returned to the caller;
		// nothing is saved here.
		returnIntent.putExtra("selectedTimeoutValue", selectionValues[index] * 60);
		setResult(RESULT_OK, returnIntent);
		super.onBackPressed();	
	}
	
	/**
	 * List adapter over the list it was given. The base adapter receives no items and zero
	 * resource ids, so getCount and getView work only from this list.
	 */
	private class InnerAdaper extends ArrayAdapter<String> {

        private List<String> items;

        public InnerAdaper(Context content, int id, int id2, List<String> items) {
   
                super(content,id,id2);
                this.items = items;
        }
        
        @Override
        public int getCount() {
        	return this.items.size();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // A recycled row keeps its old text, checkmark and background, so each of them is
                // set again below for every position.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.cell_selection, null);
                }
                
                TextView currency = (TextView) v.findViewById(R.id.txtName);
                currency.setText(items.get(position));
                
                
                ImageView checkmarkImage = (ImageView) v.findViewById(R.id.checkmarkImage);
                
                if (ProtectionTimeoutSelectActivity.this.selectedButtonIndex == position) {
                	checkmarkImage.setVisibility(View.VISIBLE);
                } else {
                	checkmarkImage.setVisibility(View.INVISIBLE);
                }
                
                /*** background color every second cell ***/
                RelativeLayout parentView = (RelativeLayout) v.findViewById(R.id.parentView);
                // Even rows get the first background and odd rows the second, giving alternating
                // stripes.
                if (position % 2 == 0) {
                	parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
                } else {
                	parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
                }

                
                return v;
        }
        
	}

	
}
