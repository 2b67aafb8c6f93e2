/*
 * Builds one selectable list row by inflating the cell_selection layout into itself and keeping
 * its name label, checkmark image and background view. A caller fills the row with setAccount or
 * setOptionValue, which set the label and pick one of two striped backgrounds from the row index,
 * then sets the checkmark with showCheckmark.
 */
package com.obdetra.androidphone.ObjectTables.Accounts.MultipleCheck;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;

public class AccountsCheckTableViewCell extends RelativeLayout
{
	private TextView txtName;
	private ImageView checkmarkImage;
	private RelativeLayout parentView;
	
	private int cellRowIndex = 0;
	
	public AccountsCheckTableViewCell(Context context)
	{
		super (context);
		
		LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// With a null root, the layout_* attributes on the XML root are not applied, so the
		// inflated view is sized by this RelativeLayout's default addView params.
		View inflatedView = mInflater.inflate(R.layout.cell_selection, null);
		
		addView (inflatedView);
		
		txtName = (TextView) inflatedView.findViewById(R.id.txtName);
		checkmarkImage = (ImageView) inflatedView.findViewById(R.id.checkmarkImage);
		parentView = (RelativeLayout) inflatedView.findViewById(R.id.parentView);
		
		// apply custom font
		if (!isInEditMode())
		{
			// Skipped in the layout editor preview, where isInEditMode is true.
			GraphicsHelper.applyCustomFont(getContext(), this);
		}
	}
	
	public void setAccount (Account account, int indexPath)
	{
		txtName.setText(account.getName());
		
		cellRowIndex = indexPath;

		// Even indexes get the first background and odd indexes the second, so neighbouring rows
		// alternate; for example index 3 gives bgd_cell_alternative2.
		if (cellRowIndex %2 == 0)
		{
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
		}
		else
		{
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
		}
	}
	
	/**
	 * Same labelling and striping as setAccount, for a plain name instead of an Account.
	 */
	public void setOptionValue (Integer id, String name, int indexPath)
	{
		txtName.setText(name);
		
		cellRowIndex = indexPath;

		if (cellRowIndex %2 == 0)
		{
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
		}
		else
		{
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
		}
	}
	
	public void showCheckmark (boolean showIt)
	{
		if (showIt)
		{
			checkmarkImage.setVisibility(VISIBLE);
		}
		else
		{
			// INVISIBLE rather than GONE keeps the image's space, so the label does not shift when
			// the checkmark toggles.
			checkmarkImage.setVisibility(INVISIBLE);
		}
	}
}
