/*
 * A list view for picking the field and direction used to sort transactions. A header row with two
 * segment buttons, tagged true and false, sets the direction. The inner adapter supplies four
 * fixed rows, each tagged with a field key string, and marks the row whose key equals the stored
 * sort field. A click on either part updates the stored state, restyles the views and then
 * notifies the optional listener. setSortField and setSortAsc let the owner set the state without
 * notifying the listener.
 */
package com.obdetra.androidphone.MainContentViewController.Accounts.Filters;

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
import com.obdetra.libmoneywiz.Core.CoreData.Account;

public class TransactionsSortSelectorViewController extends ListView implements View.OnClickListener, android.widget.AdapterView.OnItemClickListener {
	private TextView ascendingButton;
	private TextView descendingButton;
	private InnerAdapter adapter;
	private String sortFieldName;
	private boolean sortAsc;
	
	private OnTransactionsSortSelectorViewControllerListener mOnTransactionsSortSelectorViewControllerListener;



	public TransactionsSortSelectorViewController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}
	
	public TransactionsSortSelectorViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}
	
	public TransactionsSortSelectorViewController(Context context) {
		super(context);
		commonInit();
	}
	
	
	/**
	 * Adds the header before calling setAdapter, because older ListView versions reject
	 * addHeaderView once an adapter is set. Swipe-to-go-back is attached to the whole list.
	 */
	private void commonInit() {
		setDivider(null);
		setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
		setSelector(android.R.color.transparent);
		OnSwipeTouchListener.setSwipeToGoBackGesture(this, getContext());
		setVerticalScrollBarEnabled(false);
		
		setOnItemClickListener(this);
		
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.cell_filters_2_buttons, null);
		
		ascendingButton = (TextView) v.findViewById(R.id.btnFilter1);
		// The Boolean tag lets onClick tell the direction buttons apart, with true meaning
		// ascending. List rows carry String tags instead, so the two click paths never overlap.
		ascendingButton.setTag(true);
		ascendingButton.setOnClickListener(this);
		ascendingButton.setText(R.string.LBL_SORT_TYPE1);
		
		
		descendingButton = (TextView) v.findViewById(R.id.btnFilter2);
		descendingButton.setTag(false);
		descendingButton.setOnClickListener(this);
		descendingButton.setText(R.string.LBL_SORT_TYPE2);
		
		addHeaderView(v);
		
		// Resource ids are 0 because getView inflates its own row layout. The adapter holds no
		// Account items, and its row count comes from typesForIndexes.
		adapter = new InnerAdapter(getContext(), 0, 0);
		
		setAdapter(adapter);
	}

	
	/**
	 * Sets the selected field and redraws the rows. Until it is called, no row is shown as
	 * selected.
	 */
	public void setSortField(String sortField) {
		this.sortFieldName = sortField;
		
		reloadTableData();
	}
	
	/**
	 * Gives one button the active background and colour list and the other the inactive ones. It
	 * does not notify the listener. Until it is first called, the buttons keep the layout's own
	 * styling.
	 */
	public void setSortAsc(boolean asc) {
		this.sortAsc = asc;
		
		if (sortAsc) {
			ascendingButton.setBackgroundResource(R.drawable.bgd_sgm_wide_left_active);
			ascendingButton.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_white_grey85));
			descendingButton.setBackgroundResource(R.drawable.bgd_sgm_wide_right_inactive);
			descendingButton.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_grey85_white));
		} else {
			ascendingButton.setBackgroundResource(R.drawable.bgd_sgm_wide_left_inactive);
			ascendingButton.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_grey85_white));
			descendingButton.setBackgroundResource(R.drawable.bgd_sgm_wide_right_active);
			descendingButton.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_white_grey85));			
		}
	}
	
	public boolean getSortAsc() {
		return sortAsc;
	}
	
	public String getSortFieldName() {
		return sortFieldName;
	}
	
	
	private void reloadTableData() {
		adapter.notifyDataSetChanged();
	}
	
	
	
	@Override
	public void onClick(View v) {
		
		/* sort order buttons
		 */
		if (v.getTag() instanceof Boolean) {
			sortAsc = (Boolean) v.getTag();
			
			// Restyles the buttons before the listener is told, so the buttons already show the
			// new direction when the callback runs.
			setSortAsc(sortAsc);

			if (mOnTransactionsSortSelectorViewControllerListener != null) {
				mOnTransactionsSortSelectorViewControllerListener.sortOrderDidSelected((Boolean)v.getTag());
			}
		}
	}
	
	private class InnerAdapter extends ArrayAdapter<Account> {

		/**
		 * These are parallel arrays: index i gives the key stored and reported to the listener,
		 * and valuesNames[i] gives its label. For example, position 1 gives "amount" with
		 * LBL_SORT_TYPE4. getCount uses only this array, so valuesNames needs at least as many
		 * entries.
		 */
		private String[] typesForIndexes = new String[]{"desc", "amount", "date", "payee.name"};
		private int[] valuesNames = new int[] {R.string.BTN_DESCRIPTION, R.string.LBL_SORT_TYPE4, R.string.BTN_DATE, R.string.BTN_PAYEE};

		public InnerAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}
		
		@Override
		public int getCount() {
			return typesForIndexes.length;
		};
		
	    @Override
	    public View getView(int position, View row, ViewGroup parent)
	    {	
	    	View v;
	    	
	        // Reuses a recycled row when one is given and inflates cell_selection only otherwise.
	        if (row == null) {
	        	LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = li.inflate(R.layout.cell_selection, null);
				v = view;
	        } else {
	        	v=row;
	        }
			// The tag is reset on every bind because a recycled row still holds its previous key,
			// and onItemClick reads the key from this tag.
			v.setTag(typesForIndexes[position]);
			RelativeLayout parentView = (RelativeLayout) v.findViewById(R.id.parentView);
			ImageView checkmarkImage = (ImageView) v.findViewById(R.id.checkmarkImage);
			
			TextView txtName = (TextView) v.findViewById(R.id.txtName);
			
			
			// Calling equals on the array element handles a null sortFieldName: no row matches, so
			// none is checked.
			if (typesForIndexes[position].equals(sortFieldName)) {
				parentView.setBackgroundResource(R.drawable.bgd_cell_selected);
				checkmarkImage.setVisibility(View.VISIBLE);
			} else {
				checkmarkImage.setVisibility(View.INVISIBLE);
				// Unselected rows alternate backgrounds by position: even positions use
				// alternative1 and odd positions use alternative2.
				if (position%2 == 0) {
					parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
				} else {
					parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
				}
			}
						
			txtName.setText(valuesNames[position]);
			
			// Custom fonts are skipped in the layout editor preview.
			if (!TransactionsSortSelectorViewController.this.isInEditMode()) {
				GraphicsHelper.applyCustomFont(getContext(), v);
			}
			
			return v;
	    }

	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		/* sort type was selected from table
		 */

		if (view.getTag() instanceof String) {
			sortFieldName = (String) view.getTag();
			reloadTableData();
			
			if (mOnTransactionsSortSelectorViewControllerListener != null) {
				mOnTransactionsSortSelectorViewControllerListener.sortFieldNameDidSelected((String)view.getTag());
			}
		}
	}

	
	public interface OnTransactionsSortSelectorViewControllerListener {

		public abstract void sortFieldNameDidSelected(String fieldName);

		public abstract void sortOrderDidSelected(boolean asc);

	}
		 
	
	public void setOnTransactionsSortSelectorViewControllerListener(
			OnTransactionsSortSelectorViewControllerListener mOnTransactionsSortSelectorViewControllerListener) {
		this.mOnTransactionsSortSelectorViewControllerListener = mOnTransactionsSortSelectorViewControllerListener;
	}




}
