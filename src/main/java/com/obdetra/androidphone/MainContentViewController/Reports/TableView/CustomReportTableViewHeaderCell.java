/*
 * Builds a report header row from an inflated layout: a color mark, a description, either one
 * amount label or separate income and expense labels, and a rotating expand button.
 * setDataFromTransactionsGroup fills it from a TransactionsGroup. It first chooses which amount
 * labels are visible from the group's cell style, then writes the texts. A tap on the expand
 * button does not change the row itself: it asks the registered listener to expand or collapse,
 * chosen by expandButtonIsOn, and the arrow and that flag change only through setIsExpanded. The
 * object from setObject and showAmountsSigns are read at tap and fill time, so they must be set
 * beforehand.
 */
package com.obdetra.androidphone.MainContentViewController.Reports.TableView;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.ObjectTables.Categories.FlatCheck.ExpandButton;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGroup;

public class CustomReportTableViewHeaderCell extends RelativeLayout implements View.OnClickListener
{
	private View colorMarkView;
	private View amountColorMarkImageView;
	private TextView descLabel;

	// labels used when incomes and expenses are shown separately
	private TextView amountIncomesLabel;
	private TextView amountExpensesLabel;
	
	// label used for a single amount
	private TextView amountLabel;
		
	private ExpandButton expandButton;	
	/**
	 * Read on each expand button tap to choose between the expand and the collapse request; only
	 * setIsExpanded writes it.
	 */
	private boolean expandButtonIsOn = false;
	
	/**
	 * Chooses between the minus and plus indicator drawables in updateAmountColorMark.
	 */
	private boolean amountColorMarkIsExpense;
	private LinearLayout viewLabels;
	
	/**
	 * Passed to every amount string builder of the group in setDataFromTransactionsGroup, so it
	 * must be set before that call to take effect.
	 */
	private boolean showAmountsSigns;
	
	private OnCustomReportTableViewHeaderCellListener mOnCustomReportTableViewHeaderCellListener;
	/**
	 * Opaque value handed back unchanged to the listener with each expand or collapse request.
	 */
	private Object object;
	
	/**
	 * Root given to the inflater; it stays null for the two XML constructors, so inflation then
	 * has no parent to take layout params from.
	 */
	private ViewGroup mParent;
	
	public interface OnCustomReportTableViewHeaderCellListener 
	{
		void customReportTableViewHeaderCellWantExpand(CustomReportTableViewHeaderCell aCustomReportTableViewHeaderCell, Object anObj);
		void customReportTableViewHeaderCellWantCollapse(CustomReportTableViewHeaderCell aCustomReportTableViewHeaderCell, Object anObj);
	}
		
	public CustomReportTableViewHeaderCell(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		commonInit();
	}
	
	public CustomReportTableViewHeaderCell(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		commonInit();
	}	
	
	public CustomReportTableViewHeaderCell(Context context, ViewGroup parent)
	{
		super(context);
		mParent = parent;
		commonInit();
	}	

	private void commonInit()
	{
		LayoutInflater vi;
		vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with attachToRoot false and then added by hand as the child of this
		// RelativeLayout.
		View inflatedView = vi.inflate(R.layout.cell_custom_report_header, mParent, false);
		addView(inflatedView);
		
		colorMarkView = inflatedView.findViewById(R.id.colorMarkView);
		amountColorMarkImageView = inflatedView.findViewById(R.id.amountColorMarkImageView);
		viewLabels = (LinearLayout)inflatedView.findViewById(R.id.viewLabels);
		descLabel = (TextView)inflatedView.findViewById(R.id.descLabel);
		amountLabel = (TextView)inflatedView.findViewById(R.id.amountLabel);
		amountIncomesLabel = (TextView)inflatedView.findViewById(R.id.amountIncomesLabel);
		amountExpensesLabel = (TextView)inflatedView.findViewById(R.id.amountExpensesLabel);
		expandButton = (ExpandButton)inflatedView.findViewById(R.id.expandButton);
		
		expandButton.setOnClickListener(this);
		
		// Starts the arrow at the same rotation that setIsExpanded(false) applies.
		expandButton.rotateView(90);
		
		// Skipped in the layout editor preview, where isInEditMode is true.
		if (!isInEditMode()) GraphicsHelper.applyCustomFont(getContext(), this); 
	}
	
	public boolean isShowAmountsSigns()
	{
		return showAmountsSigns;
	}

	public void setShowAmountsSigns(boolean showAmountsSigns)
	{
		this.showAmountsSigns = showAmountsSigns;
	}

	public void onClick(View v) 
	{
	    if (v == expandButton) tapExpandButton();	    
	}
	
	private void tapExpandButton()
	{
		// The flag is not changed here, so a second tap before setIsExpanded is called repeats the
		// same request.
		if (!expandButtonIsOn) 
		{
			// we need to expand
			mOnCustomReportTableViewHeaderCellListener.customReportTableViewHeaderCellWantExpand(this , object);
		}
		else
		{
			// we need to collapse
			mOnCustomReportTableViewHeaderCellListener.customReportTableViewHeaderCellWantCollapse(this, object);
		}
	}

	public void setIsExpanded(boolean anExpanded) 
	{
		expandButtonIsOn = anExpanded;
		// -90 marks the expanded state, 90 the collapsed one.
		if (expandButtonIsOn) expandButton.rotateView(-90);
		else expandButton.rotateView(90);		
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setEnabled(boolean enabled) 
	{	
		// View alpha needs API 11 (Honeycomb); on older versions only the expand button's enabled
		// state changes.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
		{
			if (!enabled) 
			{
				// Disabled dims each child to 60% opacity; the else branch restores 1.0.
				colorMarkView.setAlpha(0.6f);
				descLabel.setAlpha(0.6f);
				amountLabel.setAlpha(0.6f);
				amountIncomesLabel.setAlpha(0.6f);
				amountExpensesLabel.setAlpha(0.6f);
				expandButton.setAlpha(0.6f);
			}
			else
			{
				colorMarkView.setAlpha(1.0f);
				descLabel.setAlpha(1.0f);
				amountLabel.setAlpha(1.0f);
				amountIncomesLabel.setAlpha(1.0f);
				amountExpensesLabel.setAlpha(1.0f);
				expandButton.setAlpha(1.0f);
			}
		}
		expandButton.setEnabled(enabled);
	}	
	
	public void updateAmountColorMark()
	{
		int bkgrImageResourceId;
		
		if (amountColorMarkIsExpense) bkgrImageResourceId = R.drawable.content_list_item_indicator_minus_01;
		else bkgrImageResourceId = R.drawable.content_list_item_indicator_plus_01;
		
		// The drawable is set even while the mark is hidden, so showing it later needs no extra
		// refresh.
		amountColorMarkImageView.setBackgroundResource(bkgrImageResourceId);
	}	
	
	public void setObject(Object object)
	{
		this.object = object;		
	}	
	
	public boolean getShowAmountColorMark()
	{
		return amountColorMarkImageView.getVisibility() == View.VISIBLE;
	}
	
	public void setShowAmountColorMark(boolean anShowAmountColorMark) 
	{
		// INVISIBLE keeps the mark's space in the row, unlike GONE.
		if (anShowAmountColorMark) amountColorMarkImageView.setVisibility(View.VISIBLE);
		else amountColorMarkImageView.setVisibility(View.INVISIBLE);
		updateAmountColorMark();
	}	

	public boolean getAmountColorMarkIsExpense()
	{
		return amountColorMarkIsExpense;
	}	
	
	public void setAmountColorMarkIsExpense(boolean anAmountColorMarkIsExpense)
	{
		amountColorMarkIsExpense = anAmountColorMarkIsExpense;
		updateAmountColorMark();
	}		
		
	// se specifica noile date ale obiectului sumar
	public void setDataFromTransactionsGroup(TransactionsGroup transactionsGroup)
	{
		// Runs before the texts are written so label visibility already matches the style.
		setTransactionGroupCellStyle(transactionsGroup.getGroupTableViewCellStyle());

		descLabel.setText(transactionsGroup.getGroupName());
		
		if (transactionsGroup.getGroupColor() != null) 
		{
			// Negating the absolute value gives zero or a negative int, e.g. 255 and -255 both
			// become -255; a negative color int has its top bit set, so alpha is at least 128.
			colorMarkView.setBackgroundColor(-Math.abs(transactionsGroup.getGroupColor().intValue()));
			colorMarkView.setVisibility(View.VISIBLE);
		}
		else colorMarkView.setVisibility(View.INVISIBLE);

		// A style outside 0 to 2 still shows amountLabel through setTransactionGroupCellStyle but
		// leaves its text as it was.
		switch (transactionsGroup.getGroupTableViewCellStyle())
		{
			// single amount styles
			case 0:
			case 1:
	    	{
				amountLabel.setText(transactionsGroup.stringFromGroupValuesArray(showAmountsSigns));
	    	}
			break;	
			// incomes and expenses shown separately
			case 2:
			{
				amountExpensesLabel.setText(transactionsGroup.expensesStringFromGroupValuesArray(showAmountsSigns));
				amountIncomesLabel.setText(transactionsGroup.incomesStringFromGroupValuesArray(showAmountsSigns));			
			}
			break;
		}
	}

	public void setTransactionGroupCellStyle(int transactionsGroupTableCellStyle)	
	{
		// style 2 shows incomes and expenses separately, any other style a single amount
		if (transactionsGroupTableCellStyle == 2)
		{
			amountIncomesLabel.setVisibility(View.VISIBLE);
			amountExpensesLabel.setVisibility(View.VISIBLE);		
			amountLabel.setVisibility(View.GONE);
			
			// GONE labels take no space, so the sum is 3.0 with the two amount labels shown and
			// 2.0 below with only one.
			viewLabels.setWeightSum(3.0f);		
		}
		else
		{
			amountIncomesLabel.setVisibility(View.GONE);
			amountExpensesLabel.setVisibility(View.GONE);
			amountLabel.setVisibility(View.VISIBLE);

			viewLabels.setWeightSum(2.0f);
		}
	}

	/**
	 * Must be set before the expand button can be tapped, since tapExpandButton calls it without a
	 * null check.
	 */
	public void setOnCustomReportTableViewHeaderCellListener(OnCustomReportTableViewHeaderCellListener onCustomReportTableViewHeaderCellListener) 
	{
		mOnCustomReportTableViewHeaderCellListener = onCustomReportTableViewHeaderCellListener;
	}


}
