/*
 * Shows one total row of a custom report: a description and an amount formatted for a currency
 * code, with the currency sign appended after a space. setShowAmountSigns only stores the flag, so
 * it must be called before setDesc for the flag to apply.
 */
package com.obdetra.androidphone.MainContentViewController.Reports.TableView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;

public class CustomReportTotalTableViewCell extends RelativeLayout
{

	private TextView descLabel;
	private TextView amountLabel;
	
	private boolean showAmountSigns;
	
	private ViewGroup mParent;	
	
	public CustomReportTotalTableViewCell(Context context, ViewGroup parent) 
	{
		super(context);
		mParent = parent;
		commonInit();
	}
	
	public CustomReportTotalTableViewCell(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		commonInit();
	}
	
	public CustomReportTotalTableViewCell(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		commonInit();
	}
	
	private void commonInit()
	{
		LayoutInflater vi;
		vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// mParent is null for the XML constructors, so the layout's root params are then ignored;
		// the view is added as this cell's child either way.
		View inflatedView = vi.inflate(R.layout.cell_custom_report_total, mParent, false);
		addView(inflatedView);
		
		descLabel = (TextView) inflatedView.findViewById(R.id.descLabel);
		amountLabel = (TextView) inflatedView.findViewById(R.id.amountLabel);
		
		if (!isInEditMode()) GraphicsHelper.applyCustomFont(getContext(), this); 
	}
	
	public void setShowAmountSigns(boolean aShowAmountSigns)
	{
		showAmountSigns = aShowAmountSigns;
	}
	
	public void setDesc(String desc, Number amount, String currencyCode)
	{
		descLabel.setText(desc);
		// The same flag is passed for both sign options of the formatter, and the currency symbol
		// is added on the next line, so the text takes the form number, space, symbol.
		String currAmountStringWithoutCurrSign = NumberFormatHelper.stringFromCurrencyNumber(amount, currencyCode, showAmountSigns,
				showAmountSigns);
		amountLabel.setText(String.format("%s %s", currAmountStringWithoutCurrSign, ObdeTraManager.sharedManager().getSignFromCurrencyCode(currencyCode)));
	}	

}
