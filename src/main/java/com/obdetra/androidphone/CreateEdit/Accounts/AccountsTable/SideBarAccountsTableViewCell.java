/*
 * Shows one account as a sidebar row: its name, a formatted balance with currency sign, and a
 * green or red meter image. setAccount stores the account and row index, then refreshes the
 * balance text, the alternating background and the edit controls, while setInEditState only
 * refreshes the edit controls. The inner parentView can be collapsed to 1 dp or grown to 108 dp,
 * either at once or over 250 ms, and public flags track those animations. Tapping the remove
 * button reports a delete for the stored row index to the registered edit listener.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.AccountsTable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.OnEditActionListener;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;

public class SideBarAccountsTableViewCell extends RelativeLayout implements View.OnClickListener {
	private RelativeLayout parentView;
	private TextView accountNameLabel;
	private TextView accountBalanceLabel;
	private ImageView accountBalanceLineImageView;
	
	/**
	 * Shown only while the cell is in edit state; only click_remove has a click listener.
	 */
	private ImageView click_remove, drag_handle;
	
	private Account account;
	/**
	 * Its parity picks the background, and it is the index passed to the listener on delete.
	 */
	private int cellRowIndex = 0;
	private boolean isInEditState = false; 
	
	/**
	 * Set by the animation listeners below; isMaximized starts false and becomes true only when
	 * maximizeCell's animation ends.
	 */
	public boolean isAnimating = false;
	public boolean isMaximized = false;
	
	private OnEditActionListener mOnEditActionListener;
	
	public SideBarAccountsTableViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SideBarAccountsTableViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The child views are looked up only in this constructor, so the view fields are set only when
	 * the cell is built with a Context alone.
	 */
	public SideBarAccountsTableViewCell(Context context) {
		super(context);
		
		final LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);      
		// With attachToRoot true, the layout becomes a child of this cell and the returned view is
		// this cell itself, so the lookups below search the whole row.
		View rootView = layoutInflater.inflate(R.layout.cell_sidebar_accounts, this, true);
		
		accountNameLabel = (TextView)rootView.findViewById(R.id.accountNameLabel);
		accountBalanceLabel = (TextView)rootView.findViewById(R.id.accountBalanceLabel);
		accountBalanceLineImageView = (ImageView)rootView.findViewById(R.id.accountBalanceLineImageView);
		
		parentView = (RelativeLayout)rootView.findViewById(R.id.parentView);
		click_remove = (ImageView)rootView.findViewById(R.id.click_remove);
		drag_handle = (ImageView)rootView.findViewById(R.id.drag_handle);
		
		click_remove.setOnClickListener(this);
		
		// isInEditMode is true in the layout editor preview, where the custom font is skipped.
		if (isInEditMode() == false) {
			GraphicsHelper.applyCustomFont(getContext(), this);	
		}
	}
	
	/**
	 * Refreshes everything that depends on the account or index; for example, row 3 is odd and
	 * gets the second background.
	 */
	public void setAccount(Account nAccount, int rowIndex) {
		account = nAccount;
		cellRowIndex = rowIndex;
		
		updateBalanceLabel();
		setBackgroundForCell();
		updateEditState();
	}
	
	public Account getAccount() {
		return account;
	}
	
	public boolean isInEditState() {
		return isInEditState;		
	}
	
	public void setInEditState(boolean isEditState) {
		isInEditState = isEditState;
		
		updateEditState();
	}
	
	/**
	 * Sets the height to 1 dp converted to pixels; requestLayout is needed for the new height to
	 * take effect.
	 */
	public void minimizeCellWithoutAnimation() {
		parentView.getLayoutParams().height = (int)GraphicsHelper.pxFromDp(getContext(), 1);
    	parentView.requestLayout();
    	
    	isMaximized = false;
	}
	
	public void minimizeCell() {
		// The instance is needed because ExpandHeightAnimation is an inner class of
		// GraphicsHelper.
		GraphicsHelper graphicsHelper = new GraphicsHelper();
		
        // Collapses parentView from its current height to 1 dp over 250 ms. isAnimating is true while it runs,
        // and isMaximized becomes false only when it ends.
        Animation a = graphicsHelper.new ExpandHeightAnimation(parentView, parentView.getHeight(), 1, 250);
        a.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
            	isAnimating = true;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				isAnimating = false;
				isMaximized = false;
			}
		});
        
        parentView.startAnimation(a);
	}
	
	public void maximizeCell() {
		GraphicsHelper graphicsHelper = new GraphicsHelper();
		
        // Always starts from 1 dp, not from the current height, and grows to 108 dp over 250 ms.
        Animation a = graphicsHelper.new ExpandHeightAnimation(parentView, 1, (int)GraphicsHelper.pxFromDp(getContext(), 108), 250);
        a.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
            	isAnimating = true;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				isAnimating = false;
				isMaximized = true;
			}
		});
        
        parentView.startAnimation(a);
	}
	
	private void setBackgroundForCell() {
		// Even rows such as 0 and 2 get the first background; odd rows such as 1 and 3 get the
		// second.
		if (cellRowIndex % 2 == 0)
    		parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
    	else 
    		parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
	}
	
	/**
	 * INVISIBLE keeps the separator's space in the layout; the view is looked up by id on each
	 * call.
	 */
	public void showSeparator(boolean value) {
		if (value) {
			findViewById(R.id.separator).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.separator).setVisibility(View.INVISIBLE);
		}
	}
	
	private void updateEditState() {
		if (isInEditState()) {
			click_remove.setVisibility(View.VISIBLE);
			drag_handle.setVisibility(View.VISIBLE);
		} 
		else {
			// GONE rather than INVISIBLE, so the controls take no space outside edit state.
			click_remove.setVisibility(View.GONE);
			drag_handle.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Updates the account name, the balance label and the balance meter image.
	 */
	private void updateBalanceLabel() {
		
		// Account Name
		accountNameLabel.setText(account.getName());
		
		// The label text is the formatted number, a space, then the currency sign from the shared
		// manager.
		String bottomPanelTotalStr = ""; 
		if (account != null) {
			String formatedTotalStr = NumberFormatHelper.formatBottomPanelBalance(account.getBallance(), account.getCurrencyName());
			bottomPanelTotalStr = String.format("%s %s", formatedTotalStr, ObdeTraManager.sharedManager().getSignFromCurrencyCode(account.getCurrencyName()));
		}
		
		accountBalanceLabel.setText(bottomPanelTotalStr);
		
		int balanceColor = R.drawable.accounts_metter_filling_green_01;
		if (NumberFormatHelper.isCurrencyNumberNegative(account.getBallance(), account.getCurrencyName())) {
			balanceColor = R.drawable.accounts_metter_filling_red_01;
		}				
		accountBalanceLineImageView.setImageResource(balanceColor);
		
		// If balance display mode is PendingTransactions change the balance diplayed
    	if (account.getBalanceDisplayMode() == 1) {
    		double totalPendingBalance = account.getTransactionsPendingSum();
    		double pendingTotal = account.getBallance() + totalPendingBalance;
    		
    		String formatedTotalStr = NumberFormatHelper.formatBottomPanelBalance(pendingTotal, account.getCurrencyName());
    		formatedTotalStr = String.format("%s %s", formatedTotalStr, ObdeTraManager.sharedManager().getSignFromCurrencyCode(account.getCurrencyName()));
			
    		accountBalanceLabel.setText(formatedTotalStr);
    		
    		balanceColor = R.drawable.accounts_metter_filling_green_01;
    		if (account.getBallance() < -0.0001) {
    			balanceColor = R.drawable.accounts_metter_filling_red_01;
    		}				
    		accountBalanceLineImageView.setImageResource(balanceColor);
    	}
		
	    	
    	// Accounts that are not credit cards keep the values set above.
    	if (account.getAccountType().equals("CreditCardAccount") == false) {
    		return;
    	}
    	
    	Account creditCardAccount = account;
    	// Credit cards with info display mode 1 also keep the plain balance.
    	if (creditCardAccount.getInfoDisplayMode() == 1) {
    		return;
    	}
    	
		// Shows available credit, limit minus balance, clamped to 0 below 0.0001: limit 1000 and
		// balance 250 show 750, while balance 1200 gives -200 and shows 0.
		if (account.getBalanceDisplayMode() == 0) {
			double creditBalanceValue = creditCardAccount.getCreditLimit() - creditCardAccount.getBallance();
			if (creditBalanceValue < 0.0001) {
				creditBalanceValue = 0;
			}
			
			String formatedTotalStr = NumberFormatHelper.formatBottomPanelBalance(creditBalanceValue, account.getCurrencyName());
			String creditBalance = String.format("%s %s", formatedTotalStr, ObdeTraManager.sharedManager().getSignFromCurrencyCode(account.getCurrencyName()));
			if (account != null) {
				accountBalanceLabel.setText(creditBalance);
			}
			else {
				accountBalanceLabel.setText("");
			}
			
			balanceColor = R.drawable.accounts_metter_filling_green_01;
			if (account.getBallance() < -0.0001) {
				balanceColor = R.drawable.accounts_metter_filling_red_01;
			}				
			accountBalanceLineImageView.setImageResource(balanceColor);																					
		}
		else if (account.getBalanceDisplayMode() == 1) {			
			// Also subtracts pending transactions: limit 1000, balance 250 and pending 100 show
			// 650, clamped to 0 like mode 0. Any other mode keeps the labels set above.
			double creditBalanceValue = -account.getTransactionsPendingSum();
			creditBalanceValue = creditBalanceValue + creditCardAccount.getCreditLimit() - creditCardAccount.getBallance();
			if (creditBalanceValue < 0.0001) {
				creditBalanceValue = 0;
			}
			
			String formatedTotalStr = NumberFormatHelper.formatBottomPanelBalance(creditBalanceValue, account.getCurrencyName());
			formatedTotalStr = String.format("%s %s", formatedTotalStr, ObdeTraManager.sharedManager().getSignFromCurrencyCode(account.getCurrencyName()));
			
			accountBalanceLabel.setText(formatedTotalStr);
			
			balanceColor = R.drawable.accounts_metter_filling_green_01;
			if (account.getBallance() < -0.0001) {
				balanceColor = R.drawable.accounts_metter_filling_red_01;
			}				
			accountBalanceLineImageView.setImageResource(balanceColor);
		}
	}
	
	public void setOnEditActionListener(OnEditActionListener listener) {
        this.mOnEditActionListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Reports a delete for this row's index; with no listener set the tap is ignored.
        if (v == click_remove && mOnEditActionListener != null) { 
        	mOnEditActionListener.commitEdit(OnEditActionListener.TableViewCellEditStyle.TableViewCellEditingStyleDelete, cellRowIndex);
        }
    }
}
