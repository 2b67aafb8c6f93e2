/*
 * Renders one category row: a name label, an icon, an accessory arrow that is visible only when
 * the category has undeleted subcategories, and remove and drag-handle images that appear in
 * editing mode. The owner calls setupCell for a row position, then setIsEditing, and registers an
 * OnCategoriesTableViewCellListener. Taps on the accessory or remove image go to that listener
 * along with the cell itself. The listener then reads getCellIndex to find which row was tapped.
 */
package com.obdetra.androidphone.AppSettings.Categories;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Category;

public class CategoriesTableViewCell extends RelativeLayout
{
	private TextView              currencyNameLabel;
	private ImageView             imgIcon;
	private ImageView             accesoryButton;
	private ImageView             click_remove;
	private ImageView             drag_handle;
	private RelativeLayout        parentView;
	private AccessoryButtonClickListener accessoryButtonClickListener;
	private DeleteImageClickListener     deleteImageClickListener;

	private Category    category;
	/**
	 * Row position given by the last setupCell call. It is the position at bind time, and
	 * listeners use it through getCellIndex to look the category back up.
	 */
	private int         indexPath;
	
	private OnCategoriesTableViewCellListener mOnCategoriesTableViewCellListener;
	
	// Constructors
	public CategoriesTableViewCell(Context context)
	{
		super(context);

		final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The layout is inflated without a parent and added as this layout's child. The child
		// views below are therefore looked up on that inflated view.
		final View view = layoutInflater.inflate(R.layout.cell_categories, null);
		
		addView(view);

		currencyNameLabel   = (TextView) view.findViewById(R.id.currencyNameLabel);
		imgIcon  = (ImageView) view.findViewById(R.id.imgIcon);
		accesoryButton = (ImageView) view.findViewById(R.id.accesoryButton);
		accesoryButton.setOnClickListener(accessoryButtonClickListener);
		accessoryButtonClickListener = new AccessoryButtonClickListener();
		deleteImageClickListener     = new DeleteImageClickListener();
		click_remove = (ImageView) view.findViewById(R.id.click_remove);
		click_remove.setOnClickListener(deleteImageClickListener);
		drag_handle = (ImageView) view.findViewById(R.id.drag_handle);
		parentView  = (RelativeLayout)findViewById(R.id.parentView);
		
		// Custom fonts are skipped in the layout editor's preview, where isInEditMode is true.
		if (!isInEditMode())
		{
			GraphicsHelper.applyCustomFont(getContext(), this);
		}
	}

	public CategoriesTableViewCell(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public CategoriesTableViewCell(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	
	
	public int getCellIndex()
	{
		return indexPath;
	}
	
	/**
	 * Only the Context constructor looks up the child views, so cells bound here must come from
	 * it. Selected rows get the selected drawable. Other rows alternate by the parity of their
	 * position: positions 0 and 2 use alternative1, and 1 and 3 use alternative2.
	 */
	public void setupCell(Category _category, int _indexPath, boolean isSelected)
	{
		category = _category;
		indexPath  = _indexPath;

		currencyNameLabel.setText(this.category.getName());
		AppDelegate ad = (AppDelegate)getContext().getApplicationContext();
		// Utilize icons
		imgIcon.setImageResource(ad.getImgCategoryResourceID(this.category.getImageFileName()));

		// INVISIBLE rather than GONE keeps the arrow's space, so rows with and without
		// subcategories keep the same layout.
		if (category.getUndeletedSubcategries().size() > 0)
		{
		 accesoryButton.setVisibility(VISIBLE);
		 // The tag holds the row position too, but the click listener reports the cell rather than
		 // reading the tag.
		 accesoryButton.setTag(indexPath);
		 accesoryButton.setOnClickListener(accessoryButtonClickListener);
		}
		else
		{
			accesoryButton.setVisibility(INVISIBLE);
		}
		
		click_remove.setTag(indexPath);
		click_remove.setOnClickListener(deleteImageClickListener);
		
		
		if (isSelected)
         {
             parentView.setBackgroundResource(R.drawable.bgd_cell_selected);
         }
         else
         {
             if (indexPath % 2 == 0) //alternate color on index path
             {
            	 parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
             }
             else
             {
            	 parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
             }
         }
	}

	/**
	 * Editing mode shows the remove and drag-handle images. Otherwise they are GONE and take no
	 * space in the row.
	 */
	public void setIsEditing(boolean isEditing)
	{
		if (isEditing)
		{
			click_remove.setVisibility(VISIBLE);
			drag_handle.setVisibility(VISIBLE);
		}
		else
		{
			click_remove.setVisibility(GONE);
			drag_handle.setVisibility(GONE);
		}
	}

	/**
	 * Forwards accessory taps to the registered listener. With no listener set, the tap is
	 * ignored.
	 */
	private class AccessoryButtonClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if(mOnCategoriesTableViewCellListener != null)
				mOnCategoriesTableViewCellListener.accessoryButtonPressed(CategoriesTableViewCell.this);
		}
	}
	
	/**
	 * Forwards remove taps as commitEdit, which the controller treats as a request to delete the
	 * row's category.
	 */
	private class DeleteImageClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if(mOnCategoriesTableViewCellListener != null)
				mOnCategoriesTableViewCellListener.commitEdit(CategoriesTableViewCell.this);			
		}
	}
	
	/**
	 * Callbacks receive the cell itself, and the receiver calls getCellIndex to map it back to its
	 * data row.
	 */
	public interface OnCategoriesTableViewCellListener
	{
		public void accessoryButtonPressed(CategoriesTableViewCell cell);
		public void commitEdit(CategoriesTableViewCell cell);
	}

	public void setOnCategoriesTableViewCellListener(OnCategoriesTableViewCellListener listener)
	{
		mOnCategoriesTableViewCellListener = listener;
	}
	
}
