/*
 * A list of tappable rows, one for each title, with an optional cancel row at the end, where row N
 * stands for the value at index N of an int or a String array. A row whose value equals the
 * selected value gets a checkmark and a highlighted background. Other rows alternate between two
 * backgrounds. Taps go to the listener: a title row reports its value and index, and the cancel
 * row reports couldNotReturnData. The selection and cancel setters refresh the list, but setTitles
 * and setValues do not, so reloadTableData must be called after them.
 */
package com.obdetra.androidphone.CustomUi.ButtonsGroupController;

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

import java.util.Arrays;

public class ButtonsGroupController extends ListView implements AdapterView.OnItemClickListener {
	private String[] titles;
	private int[] values;
	private String[] valuesStrings;
	/**
	 * True means the int values are used for both matching and reporting. Whichever setValues
	 * overload last got a non-null array sets this flag.
	 */
	private boolean checkSelectedValueInIntArray = true;
	/**
	 * With the default of -1, a row is checked only if its int value is -1.
	 */
	private int selectedValue = -1;
	private String selectedValueString = null;
	private String cancelButtonName = null;
	
	public interface OnButtonsGroupControllerListener {
		public void didPressButtonWithValue(final ButtonsGroupController buttonsGroupController, int value, int indexPath);
		public void didPressButtonWithValue(final ButtonsGroupController buttonsGroupController, String value, int indexPath);
		public void couldNotReturnData(final ButtonsGroupController buttonsGroupController);
	}
	
	private OnButtonsGroupControllerListener mOnButtonsGroupControllerListener;
	private InnerAdapter adapter;
	
	public ButtonsGroupController(Context context) {
		super(context);
		commonInit();
	}

	public ButtonsGroupController(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}

	public ButtonsGroupController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}
	
	/**
	 * Shared by all three constructors. The divider is removed and the selector is transparent, so
	 * a row's only highlight is the background the adapter sets.
	 */
	private void commonInit() {
		setDivider(null);
		setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
		setSelector(android.R.color.transparent);

		OnSwipeTouchListener.setSwipeToGoBackGesture(this, getContext());
		
		// The resource IDs are 0 because getView inflates its own cell layout. The row count comes
		// from titles, not from the ArrayAdapter's item list.
		adapter = new InnerAdapter(getContext(), 0, 0);
		setAdapter(adapter);
		
		setOnItemClickListener(this);
		
	}
	
	public void setTitles(String[] titles) {
		this.titles = titles;
	}
	
	/**
	 * A null array is ignored, so the earlier values and mode stay in place.
	 */
	public void setValues(int values[]) {
		if (values != null) {
			this.values = Arrays.copyOf(values, values.length);
			checkSelectedValueInIntArray = true;
		}
	}
	
	/**
	 * Switches both matching and reporting to the string values.
	 */
	public void setValues(String values[]) {
		if (values != null) {
			valuesStrings = values;
			checkSelectedValueInIntArray = false;
		}
	}
	
	/**
	 * This value is compared only while int mode is active.
	 */
	public void setSelectedValue(int selectedValue) {
		this.selectedValue = selectedValue;
		reloadTableData();
	}
	
	public void setSelectedValue(String selectedValue) {
		this.selectedValueString = selectedValue;
		reloadTableData();
	}
	
	public void setCancelButtonTitle(String name) {
		this.cancelButtonName = name;
		reloadTableData();
	}
	
	/**
	 * The string is resolved now, so later changes to the resource ID don't affect it.
	 */
	public void setCancelButtonTitle(int resourceID) {
		this.cancelButtonName = getResources().getString(resourceID);
		reloadTableData();
	}
	
	/**
	 * The ListView asks getView again for the rows it shows.
	 */
	public void reloadTableData() {
		adapter.notifyDataSetChanged();
	}
	
	public void setOnButtonsGroupControllerListener(OnButtonsGroupControllerListener l) {
		mOnButtonsGroupControllerListener = l;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View cell, int index, long id) {
		
		// The last row is the cancel button when a cancel title is set
		if (cancelButtonName != null && index == adapter.getCount() - 1) {
			if (mOnButtonsGroupControllerListener != null) {
				mOnButtonsGroupControllerListener.couldNotReturnData(this);
			}
			return;
		}
		
		// In int mode with no values array, couldNotReturnData is reported. In either mode, a tap
		// on an index past the end of the values array reports nothing.
		if (mOnButtonsGroupControllerListener != null) {
			if (checkSelectedValueInIntArray) {
				if (values != null) {
					if (index < values.length)
						mOnButtonsGroupControllerListener.didPressButtonWithValue(this, values[index], index);
				} else mOnButtonsGroupControllerListener.couldNotReturnData(this);
			} else {
				if (index < valuesStrings.length)
					mOnButtonsGroupControllerListener.didPressButtonWithValue(this, valuesStrings[index], index);
			}
		}
		
	}
	
    /**
     * Draws rows straight from the outer fields, so any change to them shows up on the next
     * notifyDataSetChanged.
     */
    private class InnerAdapter extends ArrayAdapter<String> {

        public InnerAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @Override
        public int getCount() {
        	// For example, 3 titles plus a cancel title give 4 rows, and row 3 is cancel. Without
        	// titles the count is 0 even when a cancel title is set.
        	int count = 0;
        	if (titles == null) return 0;
        	count = titles.length;
        	if (cancelButtonName != null) count++;
        	return count;
        }

        @Override
        public View getView(int indexPath, View convertView, ViewGroup parent) {

			// A recycled cell is reused and rebuilt in full below, apart from the cancel-row case.
			View cell = convertView;
			if (cell == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				cell = inflater.inflate(R.layout.cell_popover_selection, parent,
						false);
			}
			
			// The custom font is skipped in the layout editor preview.
			if (!isInEditMode()) {
				GraphicsHelper.applyCustomFont(getContext(), cell);				
			}
			
			TextView txtName = (TextView) cell
					.findViewById(R.id.txtName);
			
			// The last row shows only the cancel title and has no selection logic.
			if (cancelButtonName != null && indexPath == getCount() - 1) {
				txtName.setText(cancelButtonName);
				
			} else {
				txtName.setText(titles[indexPath]);
				
				ImageView checkmarkImage = (ImageView) cell.findViewById(R.id.checkmarkImage);
				
				boolean isSelected = false;
				
				// String matching uses equals, so a null selectedValueString never matches.
				if (checkSelectedValueInIntArray) {
					if (values != null && values[indexPath] == selectedValue) isSelected = true;
				} else {
					if (valuesStrings != null && valuesStrings[indexPath].equals(selectedValueString)) isSelected = true;	
				}
				
				if (isSelected) {
					checkmarkImage.setVisibility(View.VISIBLE);
				} else checkmarkImage.setVisibility(View.INVISIBLE);
				
				RelativeLayout parentView = (RelativeLayout) cell.findViewById(R.id.parentView);
				
				// The selected background takes priority. Other rows alternate by index: rows 0
				// and 2 use alternative1, rows 1 and 3 use alternative2.
				if (isSelected) {
					parentView.setBackgroundResource(R.drawable.bgd_cell_selected);
				} else if (indexPath % 2 == 0) parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
				else parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
				
			}

			return cell;
        }
    }
    
}
