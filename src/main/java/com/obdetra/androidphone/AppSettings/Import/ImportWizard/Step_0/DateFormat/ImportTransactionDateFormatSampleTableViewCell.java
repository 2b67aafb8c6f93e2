/*
 * Row view for the date-format preview list: it inflates its own layout into itself and shows one
 * imported transaction's description, date text and amount. The owning list calls
 * setImportTransaction with each row's position, and that call also picks the sign icon and the
 * alternating background.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_0.DateFormat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Import.FDITransaction;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;

public class ImportTransactionDateFormatSampleTableViewCell extends RelativeLayout {

	private RelativeLayout parentView;
	private TextView descLabel, dateLabel, amountLabel;
	private ImageView amountIndicatorImageView;
	
	private FDITransaction transaction;

	public ImportTransactionDateFormatSampleTableViewCell(Context context) {
		super(context);
		commonInit();
	}

	public ImportTransactionDateFormatSampleTableViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}

	public ImportTransactionDateFormatSampleTableViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}
	
	/**
	 * All three constructors lead here, so the view works whether it is built in code or from XML;
	 * the layout is inflated without a parent and then added as this view's child.
	 */
	private void commonInit() {
		LayoutInflater li = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.cell_import_transaction_date_format_sample, null);
		addView(v);
		
		parentView = (RelativeLayout) v.findViewById(R.id.parentView);
		descLabel = (TextView) v.findViewById(R.id.descLabel);
		dateLabel = (TextView) v.findViewById(R.id.datelabel);
		amountLabel = (TextView) v.findViewById(R.id.amountLabel);
		amountIndicatorImageView = (ImageView) v.findViewById(R.id.amountIndicatorImageView);
		
		// The custom font is skipped in the layout editor preview, where isInEditMode is true.
		if (!isInEditMode()) GraphicsHelper.applyCustomFont(getContext(), this);
	}
	
	public void setImportTransaction(FDITransaction _transaction, int indexPath) {
		this.transaction = _transaction;
		
		this.descLabel.setText(transaction.getDesc());
		// Shows the date string as the transaction holds it, with no formatting applied here.
		this.dateLabel.setText(transaction.getDateStr());
		// The amount is always formatted with the USD currency code, whatever the account.
		this.amountLabel.setText(NumberFormatHelper.formatTextFieldNumber(transaction.getAmount(), "USD"));
		
		// Zero counts as positive and gets the plus indicator.
		if (this.transaction.getAmount() >= 0) 
			this.amountIndicatorImageView.setImageResource(R.drawable.content_list_item_indicator_plus_01);
		else
			this.amountIndicatorImageView.setImageResource(R.drawable.content_list_item_indicator_minus_01);

		// Even positions (0, 2, 4...) get the first background and odd ones the second, which
		// stripes the rows.
		if (indexPath % 2 == 0) 
			this.parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
		else
			this.parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
	}
}
