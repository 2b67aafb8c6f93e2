/*
 * Renders a list of five sort fields below a header row holding ascending and descending buttons,
 * and stores the chosen field key and direction. Rows carry their field key as a String tag and
 * the buttons carry a Boolean tag, so the two click handlers tell their sources apart by tag type.
 * Setters and taps both update the stored state and restyle the views. Only taps notify the
 * optional listener.
 */
package com.obdetra.androidphone.MainContentViewController.Scheduled.Filters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.R;

public class ScheduledTransactionsSortSelectorViewController extends ListView  implements AdapterView.OnItemClickListener, View.OnClickListener {

	private TextView ascendingButton;
	private TextView descendingButton;
	
	/**
	 * Compared with equals against each row's key; null or an unknown value leaves every row
	 * unchecked.
	 */
	private String sortFieldName;
	private boolean sortAsc;
	
	private InnerAdapter adapter;

	
	public String getSortFieldName() {
		return sortFieldName;
	}
	
	public boolean getSortAsc() {
		return sortAsc;
	}
	
	public ScheduledTransactionsSortSelectorViewController(Context context) {
		super(context);
		commonInit();
	}

	public ScheduledTransactionsSortSelectorViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}
	
	public ScheduledTransactionsSortSelectorViewController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}
	
	/**
	 * Shared by all three constructors, so the list looks and behaves the same whether it is built
	 * in code or from XML.
	 */
	private void commonInit() {
		setDivider(null);
		setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
		setSelector(android.R.color.transparent);
		OnSwipeTouchListener.setSwipeToGoBackGesture(this, this.getContext());
		setVerticalScrollBarEnabled(false);
		setOnItemClickListener(this);
		
		// add header view with 2 buttons
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View filtersCell = inflater.inflate(R.layout.cell_filters_2_buttons, null);


        ascendingButton = (TextView)filtersCell.findViewById(R.id.btnFilter1);
        // onClick reads this tag as the new direction: true for this button and false for the
        // other.
        ascendingButton.setTag(true);
        ascendingButton.setOnClickListener(this);
        ascendingButton.setText(R.string.LBL_SORT_TYPE1);

        descendingButton = (TextView)filtersCell.findViewById(R.id.btnFilter2);
        descendingButton.setTag(false);
        descendingButton.setOnClickListener(this);
        descendingButton.setText(R.string.LBL_SORT_TYPE2);

        // Added before setAdapter; on Android releases before 4.4, adding a header after setting
        // an adapter throws.
        addHeaderView(filtersCell);

		// Resource 0 with no items is enough because getCount and getView are overridden below.
		adapter = new InnerAdapter(getContext(), 0, 0);
		setAdapter(adapter);
	}
	

	public void setSortField(String sortField) {
		this.sortFieldName = sortField;
		reloadTableData();
	}
	
	public void setSortAsc(boolean sortAsc) {
		this.sortAsc = sortAsc;
		
		// Each branch styles both buttons, so the active and inactive looks always swap together.
		if (sortAsc) {
			ascendingButton.setBackgroundResource(R.drawable.bgd_sgm_wide_left_active);
			ascendingButton.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_white_grey85));
			
			descendingButton.setBackgroundResource(R.drawable.bgd_sgm_wide_right_inactive);
			descendingButton.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_grey85_white));
		}
		else {
			ascendingButton.setBackgroundResource(R.drawable.bgd_sgm_wide_left_inactive);
			ascendingButton.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_grey85_white));
			
			descendingButton.setBackgroundResource(R.drawable.bgd_sgm_wide_right_active);
			descendingButton.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_white_grey85));
		}
	}

	
	private void reloadTableData() {
		// Makes the list call getView again for visible rows, which re-runs the selected-row
		// check.
		adapter.notifyDataSetChanged();
	}
	
	
	private class InnerAdapter extends ArrayAdapter<String> {
		
		/**
		 * Index-aligned with valuesNames: row i sorts by typesForIndexes[i] and is labelled by
		 * valuesNames[i], so both arrays must keep the same length and order.
		 */
		private String typesForIndexes[] = {"desc", "amount", "firstWaitingExecuteDate", "account.name", "payee.name"};
		private int valuesNames[] = {R.string.BTN_DESCRIPTION, R.string.LBL_SORT_TYPE4, R.string.LBL_SCHD_INCOME_LBL6, R.string.LBL_RECONCILE_LBL1, R.string.BTN_PAYEE};
		
		public InnerAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}
		
		@Override
		public int getCount() {
			return typesForIndexes.length;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View cell = convertView;
			if(cell == null) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				cell = inflater.inflate(R.layout.cell_selection, null);
			}
			// Set on every call because a recycled cell still carries the key of the row it last
			// showed.
			cell.setTag(typesForIndexes[position]);


			RelativeLayout parentView = (RelativeLayout)cell.findViewById(R.id.parentView);
			ImageView checkmarkImage = (ImageView)cell.findViewById(R.id.checkmarkImage);
			TextView txtName = (TextView)cell.findViewById(R.id.txtName);
			
			// Both branches reset the background and checkmark, so a recycled cell does not keep a
			// stale selection.
			if (typesForIndexes[position].equals(sortFieldName)) {
				parentView.setBackgroundResource(R.drawable.bgd_cell_selected);
				checkmarkImage.setVisibility(View.VISIBLE);
				
			} else {
				checkmarkImage.setVisibility(View.INVISIBLE);
				
				// Unselected rows alternate backgrounds: positions 0, 2 and 4 get alternative1,
				// while positions 1 and 3 get alternative2.
				if (position % 2 == 0) {
					parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
				} else {
					parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
				}
			}
			
			txtName.setText(valuesNames[position]);
		
            // Skipped in the layout editor preview, where isInEditMode is true.
            if (!isInEditMode()) {
                GraphicsHelper.applyCustomFont(getContext(), cell);
            }
	
			return cell;
		}
		
		
	}

	@Override
	public void onClick(View v) {
		// Only the two header buttons register this listener, and both carry Boolean tags.
		if (v.getTag() instanceof Boolean) {
			sortAsc = (Boolean)v.getTag();
			setSortAsc(sortAsc);
			
			if (mOnScheduledTransactionsSortSelectorViewController != null) {
				mOnScheduledTransactionsSortSelectorViewController.sortOrderDidSelected((Boolean)v.getTag());
			}
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View cell, int position, long id) {
		// position includes the header row, so adapter index 0 arrives as position 1; reading the
		// tag avoids that offset. The header row, whose tag is not set here, fails this check.
		if (cell.getTag() instanceof String) {
			sortFieldName = (String)cell.getTag();
			reloadTableData();
			if (mOnScheduledTransactionsSortSelectorViewController != null) {
				mOnScheduledTransactionsSortSelectorViewController.sortFieldNameDidSelected((String)cell.getTag());
			}
		}
	}
	
	
	// callbacks
	private OnScheduledTransactionsSortSelectorViewController mOnScheduledTransactionsSortSelectorViewController;
	
	/**
	 * Holds a single listener; a later call replaces it, and passing null stops notifications.
	 */
	public void setOnScheduledTransactionsSortSelectorViewController(OnScheduledTransactionsSortSelectorViewController listener) {
		mOnScheduledTransactionsSortSelectorViewController = listener;
	}
	
	
	/**
	 * Fired only by user taps, not by setSortField or setSortAsc.
	 */
	public interface OnScheduledTransactionsSortSelectorViewController {
		public void sortFieldNameDidSelected(String sortFieldName);
		public void sortOrderDidSelected(boolean sortAsc);
	}

}
