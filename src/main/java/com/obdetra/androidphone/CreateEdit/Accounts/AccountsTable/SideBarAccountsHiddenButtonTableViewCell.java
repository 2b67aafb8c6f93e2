/*
 * Draws a sidebar row whose label offers to show or hide the user's hidden accounts, with their
 * count in the text, and reports taps to a listener. The flag starts true and changes only through
 * setIsShowHiddenAccounts. A tap asks the listener for the opposite of the current flag:
 * hideHiddenAccounts when true, showHiddenAccounts when false. The cell never changes its own flag
 * or label on a tap, so both stay as they are until setIsShowHiddenAccounts is called again.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.AccountsTable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;

import java.util.List;

public class SideBarAccountsHiddenButtonTableViewCell extends RelativeLayout implements View.OnClickListener{

	private TextView txtName;
    private boolean shownHiddenAccounts = true;

	private OnSideBarAccountsHiddenButtonTableViewCellListener mSideBarAccountsHiddenButtonTableViewCellListener;


	public SideBarAccountsHiddenButtonTableViewCell(Context context) {
		super(context);
		commonInit();
	}

	public SideBarAccountsHiddenButtonTableViewCell(Context context, AttributeSet attr) {
		super(context, attr);
		commonInit();
	}

	public SideBarAccountsHiddenButtonTableViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}

	/**
	 * All three constructors run this. It inflates the cell layout, adds it as a child, and puts
	 * the click listener on that inflated view rather than on the cell.
	 */
	private void commonInit() {

		String inflater = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li;

		li = (LayoutInflater)getContext().getSystemService(inflater);

		View v = li.inflate(R.layout.cell_sidebar_accounts_hidden_button, null);
		addView(v);
		
		this.txtName = (TextView)v.findViewById(R.id.txtName);
		
		v.setOnClickListener(this);
		
        // The custom font is skipped while the view is shown in the layout editor.
        if (!this.isInEditMode()) {
            GraphicsHelper.applyCustomFont(getContext(), this);
        }
	}

	/**
	 * The hidden account list is read on each call so the count is current. For example, with 3
	 * hidden accounts and true, the hide label is formatted with 3.
	 */
	public void setIsShowHiddenAccounts(boolean shownHiddenAccounts) {
        List<Account> hiddenAccounts = ObdeTraManager.sharedManager().getUser().hiddenAccountsArray();

        if (shownHiddenAccounts) {
            txtName.setText(String.format(this.getContext().getResources().getString(R.string.LBL_HIDE_A_HIDDEN_ACCOUNT), hiddenAccounts.size()));
        } else {
            txtName.setText(String.format(this.getContext().getResources().getString(R.string.LBL_SHOW_A_HIDDEN_ACCOUNT), hiddenAccounts.size()));
        }
		this.shownHiddenAccounts = shownHiddenAccounts;
	}
    

	public void onClick(View v) {

        // With no listener registered, a tap does nothing.
        if (this.mSideBarAccountsHiddenButtonTableViewCellListener != null) {

            if (shownHiddenAccounts) {
                this.mSideBarAccountsHiddenButtonTableViewCellListener.hideHiddenAccounts();
            } else {
                this.mSideBarAccountsHiddenButtonTableViewCellListener.showHiddenAccounts();
            }
        }
		
	}

	public interface OnSideBarAccountsHiddenButtonTableViewCellListener {
		
		public void showHiddenAccounts();
		public void hideHiddenAccounts();
	}


	public void setOnSideBarAccountsHiddenButtonTableViewCellListener(OnSideBarAccountsHiddenButtonTableViewCellListener listener) {
		this.mSideBarAccountsHiddenButtonTableViewCellListener = listener;
	}

}
