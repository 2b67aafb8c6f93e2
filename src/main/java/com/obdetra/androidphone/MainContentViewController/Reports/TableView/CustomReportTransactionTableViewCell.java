/*
 * Displays one transaction of a custom report as a list row that can grow to show categories,
 * notes, a checkbook number and an images button in its bottom area. setTransactionDTO fills every
 * label from a TransactionDTO and sets the expanded height. The caller also supplies the row
 * index, which setSelectedCell uses for alternating backgrounds. toggleCellSize picks minimizeCell
 * or maximizeCell, which drive the bottom view's height with an ExpandHeightAnimation and share
 * the isAnimating and isMaximized flags that their animation listeners update. Tapping the images
 * button opens ImagesViewerActivity with the DTO as an extra.
 */
package com.obdetra.androidphone.MainContentViewController.Reports.TableView;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.ObjectTables.TransactionImages.ImagesViewerActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

/**
 * Row for one transaction in a custom report. It has a bottom part that collapses to 1 px and
 * expands to expandedHeightDp dp, with or without animation.
 */
public class CustomReportTransactionTableViewCell extends RelativeLayout implements View.OnClickListener
{	
	private ImageView statusImage, checkImageView, expenseImageView2;
	private ImageView imagesButton, expenseImageView;
	private ImageView iconImageView;
	private TextView descLabel, checkNumberTextView;
	private TextView detailLabel1;
	private TextView amountLabel, runningBalanceLabel;
	
	private TransactionDTO transactionDTO;
	
	private RelativeLayout viewBottom;
	private View imgSeparator1;
	private TextView categoriesTextView;
	private TextView notesTextView;
	private TextView imagesButtonText;
	private RelativeLayout parentView;	
		
	/**
	 * Read inside setTransactionDTO, so it must be set before that call to affect the running
	 * balance label.
	 */
	private boolean validReportToShowRunningBallance;
	
	/**
	 * Changed by the animation listeners; isMaximized flips only when an animation ends, while the
	 * methods without animation set it at once.
	 */
	private boolean isMaximized = false;
	private boolean isAnimating = false;
	private boolean isSelectedCell = false;
	
	private ViewGroup mParentView = null;
	/**
	 * Goes through pxFromDp. setTransactionDTO sets it to 70 when a checkbook number is shown,
	 * and to 50 otherwise.
	 */
	private int expandedHeightDp = 50;
	
	/**
	 * Kept so cancelExpandAnimation can stop the expanding animation; the collapsing animation is
	 * never stored.
	 */
	private Animation animationForMaximize;
	
	/**
	 * Row position from setTransactionDTO; its parity picks the unselected background.
	 */
	private int indexPath;
	
	public CustomReportTransactionTableViewCell(Context context, ViewGroup parentView) 
	{
		super(context);
		mParentView = parentView;
		commonInit();
	}	

	private void commonInit()
	{
		LayoutInflater vi;
		vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View inflatedView = vi.inflate(R.layout.cell_custom_report_transaction, mParentView, false);
		addView(inflatedView);
		
		parentView = (RelativeLayout)inflatedView.findViewById(R.id.parentView);
		
		statusImage = (ImageView)inflatedView.findViewById(R.id.statusImage);
		iconImageView = (ImageView)inflatedView.findViewById(R.id.iconImageView);
		descLabel = (TextView)inflatedView.findViewById(R.id.descLabel);
		
		detailLabel1 = (TextView)inflatedView.findViewById(R.id.detailLabel1);
	
		amountLabel = (TextView)inflatedView.findViewById(R.id.amountLabel);
		
		runningBalanceLabel = (TextView)inflatedView.findViewById(R.id.runningBalanceLabel);		
		expenseImageView = (ImageView)inflatedView.findViewById(R.id.expenseImageView);
		
		// Looked up from the cell itself rather than inflatedView; the search still reaches it
		// through the added child.
		imgSeparator1 = findViewById(R.id.imgSeparator1);
		
		viewBottom = (RelativeLayout)inflatedView.findViewById(R.id.viewBottom);
		categoriesTextView = (TextView)inflatedView.findViewById(R.id.categoriesTextView);
		notesTextView = (TextView)inflatedView.findViewById(R.id.notesTextView);
		checkImageView = (ImageView)inflatedView.findViewById(R.id.checkImageView);
		checkNumberTextView = (TextView)inflatedView.findViewById(R.id.checkNumberTextView);
		
		imagesButton = (ImageView)inflatedView.findViewById(R.id.imagesButton);
		imagesButton.setOnClickListener(this);		
		imagesButtonText = (TextView)inflatedView.findViewById(R.id.imagesButtonText);		
		expenseImageView2 = (ImageView)inflatedView.findViewById(R.id.expenseImageView2);
		
		// Starts collapsed at 1 px, the same height maximizeCell animates from.
		viewBottom.getLayoutParams().height = 1;
        viewBottom.requestLayout();
        isMaximized = false;						
	    
		if (!isInEditMode()) GraphicsHelper.applyCustomFont(getContext(), this); 
		
	}
	
	public void onClick(View v) 
	{
	    if (v == imagesButton) tapImagesButton();
	}	
	
	private void tapImagesButton()
	{
		// afisam intr-un activity separat imaginile
		Intent i = new Intent(getContext(), ImagesViewerActivity.class);
		// Without a DTO the activity is still started, only with no extra.
		if (transactionDTO != null)
			i.putExtra("transactionDTO", transactionDTO);
		getContext().startActivity(i);		
	}
	
	public boolean isSelectedCell()
	{
		return this.isSelectedCell;
	}
	
	public boolean isMaximized()
	{
		return this.isMaximized;
	}	

	public void setSelectedCell(boolean selected)
	{
		isSelectedCell = selected;
		// Unselected rows alternate by parity, e.g. row 4 gets alternative1 and row 3
		// alternative2; the index comes from setTransactionDTO, so that call must come first.
		if (selected) parentView.setBackgroundResource(R.drawable.bgd_cell_selected);
		else			
		{
			// alternating backgrounds by row index
			if (indexPath % 2 == 0) parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
			else parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
		}
	}	

	public void minimizeCellWithoutAnimation()
	{
		// Collapses at once to the same 1 px height and shows the separator again.
		viewBottom.getLayoutParams().height = 1;
		imgSeparator1.setVisibility(View.VISIBLE);
        viewBottom.requestLayout();
        isMaximized = false;		
	}
	
	public void maximizeCellWithoutAnimation()
	{
		// Height is expandedHeightDp converted to pixels, so it follows whichever DTO was set
		// last.
		viewBottom.getLayoutParams().height = (int) GraphicsHelper.pxFromDp(getContext(), expandedHeightDp);
        viewBottom.requestLayout();
        imgSeparator1.setVisibility(View.INVISIBLE);
        isMaximized = true;
        setupBottomPart();
	}
	
	private void minimizeCell()
	{
		GraphicsHelper graphicsHelper = new GraphicsHelper();
		// Shrinks from the expanded pixel height to 1 with duration argument 250; the separator
		// returns and isMaximized turns false only at the end.
		Animation animation = graphicsHelper.new ExpandHeightAnimation(viewBottom, (int) GraphicsHelper.pxFromDp(getContext(), expandedHeightDp), 1, 250);
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation arg0) 
			{
				isAnimating = true;
			}
			
			public void onAnimationRepeat(Animation arg0) 
			{
				
			}
			
			public void onAnimationEnd(Animation arg0) 
			{
				imgSeparator1.setVisibility(View.VISIBLE);
				isAnimating = false;
				isMaximized = false;
			}
		});
		
		viewBottom.startAnimation(animation);			
	}

	public void cancelExpandAnimation()
	{
		// Does nothing before the first maximizeCell, and never stops a collapse.
		if (animationForMaximize != null) animationForMaximize.cancel();		
	}
	
	private void maximizeCell()
	{		
		setupBottomPart();
		
		GraphicsHelper graphicsHelper = new GraphicsHelper();
		animationForMaximize = graphicsHelper.new ExpandHeightAnimation(viewBottom, 1, (int) GraphicsHelper.pxFromDp(getContext(), expandedHeightDp), 250);
		
		animationForMaximize.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation arg0) 
			{
				isAnimating = true;
				// The separator hides as soon as growth starts, while minimizeCell shows it only
				// after shrinking ends.
				imgSeparator1.setVisibility(View.INVISIBLE);
			}
			
			public void onAnimationRepeat(Animation arg0) 
			{
			}
			
			public void onAnimationEnd(Animation arg0) 
			{
				isAnimating = false;
				isMaximized = true;
			}
		});

		animationForMaximize.reset();
		viewBottom.startAnimation(animationForMaximize);	
	}	
	
	public void toggleCellSize()
	{
		// Taps during a running animation are ignored; since isMaximized changes only in
		// onAnimationEnd, the choice below follows the last finished animation.
		if (isAnimating) return;
		if (isMaximized()) minimizeCell(); 
		else maximizeCell();
	}
		
	private void setupBottomPart()
	{
	}
	
	public void setValidReportToShowRunningBallance(boolean aValidReportToShowRunningBallance)
	{
		// se precizeaza daca avem voie sa afisam balance
		this.validReportToShowRunningBallance = aValidReportToShowRunningBallance;		
	}
	
	// metoda de get pentru transactionDTO
	public TransactionDTO getTransactionDTO()
	{
		return transactionDTO;
	}
		
	public void setTransactionDTO(TransactionDTO _transactionDTO, int _indexPath)
	{
		indexPath = _indexPath;
		// Row index and DTO are stored even when the status is null, but the views are filled only
		// for a non-null status; otherwise they keep their previous content.
		transactionDTO = _transactionDTO;
		
		if (transactionDTO.getStatus() != null)
		{
			// setare imagine status
			int statusImageFile;
			// Status 1 selects the red flag; any other non-null value selects the green one.
			if (transactionDTO.getStatus().intValue() == 1) statusImageFile = R.drawable.bgd_btn_red_flag_01;
			else statusImageFile = R.drawable.bgd_btn_green_flag_01;
			statusImage.setBackgroundResource(statusImageFile);
			
			checkImageView.setVisibility(View.INVISIBLE);
			checkNumberTextView.setVisibility(View.INVISIBLE);
			
			// set imagine checkbook number
			if (transactionDTO.getAccountCheckbookRegisterEnabled() && transactionDTO.getCheckBookNumber() > 0)
			{
				checkImageView.setVisibility(View.VISIBLE);
				checkNumberTextView.setVisibility(View.VISIBLE);
				checkNumberTextView.setText(String.format("%s: %d",this.getResources().getString(R.string.LBL_CHECKBOOK_NUMBER) , transactionDTO.getCheckBookNumber()));
				// The larger height leaves room for the checkbook row; it applies to the next
				// maximize, not to a row that is already open.
				expandedHeightDp = 70;
			}
			else
			{
				checkImageView.setVisibility(View.GONE);
				checkNumberTextView.setVisibility(View.GONE);
				expandedHeightDp = 50;
			}

			descLabel.setText(Transaction.tableViewCellDescriptionString(transactionDTO));
			
			notesTextView.setText(Transaction.tableViewCellNotesString(transactionDTO));			
												
			// LBL_A_AT_B is used as a format string taking the date text, then the time text of
			// the same date.
			detailLabel1.setText(String.format(this.getResources().getString(R.string.LBL_A_AT_B), DateHelper.stringDateValue(transactionDTO.getDate()), DateHelper.stringTimeValue(transactionDTO.getDate())));
			
			AppDelegate appDelegate = (AppDelegate)this.getContext().getApplicationContext();
			// The icon resource id is looked up by the main category's image file name through the
			// application object, which must be an AppDelegate for this cast.
			int idResourceIcon = appDelegate.getImgCategoryResourceID(transactionDTO.getMainCategoryImageFileName()); 				
			iconImageView.setImageResource(idResourceIcon);
			
			// incoming transfers are shown with a positive amount
			if (transactionDTO.getType().equals("TransactionTypeTransfer") && transactionDTO.getAccountBalanceAfter() != null && transactionDTO.getAccountBalanceBefore() != null && transactionDTO.getAccountBalanceAfter() > transactionDTO.getAccountBalanceBefore())
				amountLabel.setText(NumberFormatHelper.formatTransactionCellAmount(Double.valueOf(Math.abs(transactionDTO.getAmount().doubleValue())), _transactionDTO.getAccountCurrencyName()));
			else 
				amountLabel.setText(NumberFormatHelper.formatTransactionCellAmount(transactionDTO.getAmount(), _transactionDTO.getAccountCurrencyName()));
			
			// setare running balance amount
			AppSettings appSettings = ObdeTraManager.sharedManager().getUser().getAppSettings();
			// Needs both the user's setting and this report's flag; otherwise the label is emptied
			// and removed from layout with GONE.
			if (appSettings.getShowRunningBalance() && validReportToShowRunningBallance)
			{
				runningBalanceLabel.setText(amountLabel.getText().toString());
				// Shows the account balance after the transaction, or empty text when that balance
				// is null.
				if (transactionDTO.getAccountBalanceAfter() != null) 
					runningBalanceLabel.setText(NumberFormatHelper.formatTransactionRuningBalance(transactionDTO.getAccountBalanceAfter(), transactionDTO.getAccountCurrencyName()));
				else runningBalanceLabel.setText("");				
									
				runningBalanceLabel.setVisibility(View.VISIBLE);
			}
			else
			{
				runningBalanceLabel.setText("");				
				runningBalanceLabel.setVisibility(View.GONE);
			}
			
			// Same incoming-transfer test as for the amount; e.g. balance before 100, after 150
			// and amount -50 shows 50 with a plus mark.
			if (transactionDTO.getType().equals("TransactionTypeTransfer") && transactionDTO.getAccountBalanceAfter() != null && transactionDTO.getAccountBalanceBefore() != null && transactionDTO.getAccountBalanceAfter() > transactionDTO.getAccountBalanceBefore())
			{
				// e transfer
				expenseImageView.setImageResource(R.drawable.content_list_item_indicator_plus_01);
				expenseImageView2.setImageResource(R.drawable.content_list_item_indicator_plus_01);
			}
			else if (!(transactionDTO.getAmount() < 0) && !transactionDTO.getType().equals("TransactionTypeExpense"))
			{
				// daca e income
				expenseImageView.setImageResource(R.drawable.content_list_item_indicator_plus_01);
				expenseImageView2.setImageResource(R.drawable.content_list_item_indicator_plus_01);
			}
			else
			{
				// daca e expense
				expenseImageView.setImageResource(R.drawable.content_list_item_indicator_minus_01); 
				// Any negative amount, or any expense type, lands here unless it is an incoming
				// transfer; e.g. an expense of 0 or an income of -20 gets the minus mark.
				expenseImageView2.setImageResource(R.drawable.content_list_item_indicator_minus_01);
			}	
			
			String transactionCategoriesStringValue = StringsHelper.transactionCellCategoriesDTOString(transactionDTO.getCategoriesArray());
			categoriesTextView.setText(transactionCategoriesStringValue);
			
			// The image count from the URL list is shown beside the button; with no images both
			// stay INVISIBLE and keep their space.
			if (transactionDTO.getImagesURLsArray().size() == 0) 
			{
				imagesButton.setVisibility(View.INVISIBLE);
				imagesButtonText.setVisibility(View.INVISIBLE);
				imagesButtonText.setText("");
			}
			else
			{
				imagesButton.setVisibility(View.VISIBLE);
				imagesButtonText.setVisibility(View.VISIBLE);
				imagesButtonText.setText(Integer.toString(transactionDTO.getImagesURLsArray().size()));
			}
		}
	}		
	
	public void refreshCell()
	{
		// Rebuilds all labels from the stored DTO and index, so it needs a prior setTransactionDTO
		// call with a non-null DTO.
		setTransactionDTO(this.transactionDTO, this.indexPath);
	}
	
}
