/*
 * Screen for creating, editing or duplicating an adjust-balance (reconcile) transaction for one
 * account. onCreate binds the views, sends their clicks to onClick, then prefills fields from the
 * optional intent extras "transactionAccount", "transactionToEdit" and "transactionToDuplicate".
 * The account and the description come back from picker screens through onActivityResult, and the
 * amount is typed on a custom numeric keypad. tapDone validates the fields, parses the amount and
 * asks ObdeTraManager to create or edit the transaction. For credit card accounts in info display
 * mode 0 it chooses a "used" amount instead of a balance, then closes the screen.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.AdjustBalance;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obdetra.androidphone.CreateEdit.Transactions.TransactionViewController;
import com.obdetra.androidphone.CustomObjects.ButtonWithPressedStateShadow;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.CustomObjects.UIThemedTextFieldMultisize;
import com.obdetra.androidphone.CustomUi.CustomNumpad.CustomKeyboardManager;
import com.obdetra.androidphone.ObjectTables.Accounts.SelectTable.SelectAccountsActivity;
import com.obdetra.androidphone.ObjectTables.HelpPopovers.PopoverHelpDynamicTextActivity;
import com.obdetra.androidphone.ObjectTables.History.StringHistoryItemsActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Creates or edits a reconcile (adjust balance) transaction
 */
public class ReconcileTransactionViewActivity extends TransactionViewController implements View.OnClickListener {
	
	/**
	 * Request codes that let onActivityResult tell the account picker's result from the
	 * description history's result; any other code is passed to the superclass.
	 */
	private final static int ACTIVITY_RESULT_PICK_ACCOUNTS = 540;
	private final static int ACTIVITY_RESULT_PICK_DESC_HISTORY = 542;
	
	
	/**
	 * Re-entry guard for tapDone, so a second tap while one save is running does nothing; it is
	 * cleared both when validation fails and after a save.
	 */
	private boolean isPerformingTask                             = false;
		
	/**
	 * Stays null until an account arrives through the extras or the picker; validateFields flags
	 * the account button while it is null.
	 */
	private Account transactionAccount;
	
	private Button doneButton;

    private Button transactionAccountButton;
    private Button accountHelpButton;
    private EditText transactionNotesTextField;
    private TextView lblMessage4;

    private TextView transactionDescTextField;
    private Button btnDescHistory;
    private Button btnAutoCompleteDescription;

    private Button transactionCurrencyButton;
    private UIThemedTextFieldMultisize transactionReconciledBallanceTextField;
    private ButtonWithPressedStateShadow btnHelpMain;

    private CustomKeyboardManager mCustomKeyboard;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		this.screenName = "Reconcile";
		// Window features must be requested before content is added, so this precedes
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_create_transaction_adjust_balance_activity);
       
        OnSwipeTouchListener.setSwipeToGoBackGesture(findViewById(R.id.contentScrool), this);

		// DONE
		doneButton = (Button) findViewById(R.id.doneButton);
		doneButton.setOnClickListener(this);

        // TRANSACTION ACCOUNT
        transactionAccountButton = (Button) findViewById(R.id.transactionAccountButton);
        transactionAccountButton.setOnClickListener(this);

        accountHelpButton = (Button) findViewById(R.id.accountHelpButton);
        accountHelpButton.setOnClickListener(this);

        // TRANSACTION DESCRIPTION
        transactionDescTextField = (TextView) findViewById(R.id.transactionDescTextField);

        btnDescHistory = (Button)findViewById(R.id.btnDescHistory);
        btnDescHistory.setOnClickListener(this);

        btnAutoCompleteDescription = (Button) findViewById(R.id.btnAutoCompleteDescription);
        btnAutoCompleteDescription.setOnClickListener(this);


        // TRANSACTION NOTES
        transactionNotesTextField = (EditText) findViewById(R.id.transactionNotesTextField);
        lblMessage4 = (TextView) findViewById(R.id.lblMessage4);

        mCustomKeyboard		= new CustomKeyboardManager(this, R.id.viewParent, R.id.viewSpaceForKeyboard, true);


        // RECONCILED BALANCE
        transactionReconciledBallanceTextField = (UIThemedTextFieldMultisize) findViewById(R.id.transactionReconciledBallanceTextField);
        // Only the reconciled amount field uses the custom keypad; the description and notes
        // fields keep the system keyboard.
        mCustomKeyboard.registerEditText(transactionReconciledBallanceTextField, 2, true, true, 2, false);


        // TRANSACTION CURRENCY
        transactionCurrencyButton = (Button) findViewById(R.id.transactionCurrencyButton);
        transactionCurrencyButton.setOnClickListener(this);

        btnHelpMain 				= (ButtonWithPressedStateShadow) findViewById(R.id.btnHelpMain);
        btnHelpMain.setOnClickListener(this);
        Typeface fontLight  = Typeface.SANS_SERIF;
        btnHelpMain.setTypeface(fontLight);
        
        // The extras are applied in order: account, then edit, then duplicate. Each later step
        // calls setTransactionAccount with its transaction's own account, so it overrides a passed
        // account, and duplicate values overwrite edit values if both are present.
        Bundle b = getIntent().getExtras();
	    if (b != null) {
	    	if (b.containsKey("transactionAccount")) {
	    		setTransactionAccount((Account)b.getSerializable("transactionAccount"));
	    	}
	    	
	    	if (b.containsKey("transactionToEdit")) {
	    		setTransactionToEdit((Transaction)b.getSerializable("transactionToEdit"));
	    	}	    	

            if (b.containsKey("transactionToDuplicate")) {
                setTransactionToDuplicate((Transaction)b.getSerializable("transactionToDuplicate"));
            }
	    }
	}
	
	/**
	 * newValue must be non-null because its name and currency are read at once. The amount field
	 * takes the account's currency, and the hint follows the same rule tapDone uses: a
	 * "CreditCardAccount" with info display mode 0 asks for the amount used, and any other account
	 * asks for the amount available.
	 */
	private void setTransactionAccount(Account newValue) {
		transactionAccount = newValue;
        transactionAccountButton.setText(newValue.getName());
        transactionCurrencyButton.setText(newValue.getCurrencyName());

        transactionAccountButton.setTextColor(getResources().getColor(R.color.color_grey76));
		
		transactionReconciledBallanceTextField.setCurrency(newValue.getCurrencyName());
	    {
	        boolean calculateUsed = false;
	        if (transactionAccount.getAccountType().equals("CreditCardAccount") &&
	        (transactionAccount.getInfoDisplayMode().intValue() == 0)) {
	        	calculateUsed = true;
	        }
	        
	        transactionReconciledBallanceTextField.setHint((calculateUsed) ? R.string.LBL_RECONCILE_AMOUNT_USED : R.string.LBL_RECONCILE_AMOUNT_AVAILIBLE);
            // The label is copied from the hint so the two always show the same prompt after every
            // account change.
            lblMessage4.setText(transactionReconciledBallanceTextField.getHint());
	    }
	}
	
	/**
	 * Prefills every field from the transaction. The stored reconcile amount is formatted with the
	 * transaction account's currency so it reads like typed input.
	 */
	private void setTransactionToEdit(Transaction newValue) {
		transactionToEdit = newValue;
		 
		// Set all fields
		setTransactionAccount(newValue.getAccount());
        transactionDescTextField.setText(newValue.getDesc());
        transactionNotesTextField.setText(newValue.getNotes());

        transactionReconciledBallanceTextField.setText(NumberFormatHelper.formatTextFieldNumber(newValue.getReconcileAmount(),  newValue.getAccount().getCurrencyName()));
	}

    /**
     * Same prefill as setTransactionToEdit, but the transaction is stored as
     * transactionToDuplicate instead.
     */
    private void setTransactionToDuplicate(Transaction newValue) {
        transactionToDuplicate = newValue;

        // Set all fields
        setTransactionAccount(newValue.getAccount());
        transactionDescTextField.setText(newValue.getDesc());
        transactionNotesTextField.setText(newValue.getNotes());

        transactionReconciledBallanceTextField.setText(NumberFormatHelper.formatTextFieldNumber(newValue.getReconcileAmount(),  newValue.getAccount().getCurrencyName()));
    }
	
	/**
	 * Hides the system keyboard for each of the three fields' windows and then the custom keypad,
	 * so no keyboard stays over a picker, help popup or closing screen.
	 */
	private void tapDoneKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(transactionDescTextField.getWindowToken(), 0);
	    imm.hideSoftInputFromWindow(transactionNotesTextField.getWindowToken(), 0);
	    imm.hideSoftInputFromWindow(transactionReconciledBallanceTextField.getWindowToken(), 0);
            mCustomKeyboard.hideCustomKeyboard();
	}
	
	@Override
	public void onClick(View v) {
		// Both the account button and its help button open the account picker, and both the
		// history and autocomplete buttons open the description history.
		if (v == transactionAccountButton || v == accountHelpButton) {
			tapAccountButton();
		} else if (v == btnDescHistory || v == btnAutoCompleteDescription) {
			tapDescHistory();
		} else if (v == btnHelpMain) {
			tapTitleHelpButton();
		} else if (v == doneButton) {
	       	tapDone();
		}
	}
	
	/**
	 * Account button tapped
	 */
	private void tapAccountButton() {
		Intent intent = new Intent(this, SelectAccountsActivity.class);
	    // Passes the button's current text as "selectedAccount"; before any account is set this is
	    // whatever text the layout gives the button.
	    intent.putExtra("selectedAccount", transactionAccountButton.getText().toString());	
        intent.putExtra("lblTitle", getResources().getString(R.string.LBL_RECONCILE_LBL1));
	    startActivityForResult(intent, ACTIVITY_RESULT_PICK_ACCOUNTS);
	}

	
	/**
	 * Description history tapped
	 */
	private void tapDescHistory() {
		tapDoneKeyboard();
		
        Bundle b = new Bundle();
        
    	// Suggestions come from the account's recent withdraw descriptions; with no account the
    	// list stays empty and is still sent.
    	List<StringHistoryItem> stringItemsArray = new ArrayList<StringHistoryItem>();
    	
    	if (transactionAccount != null) {
    		stringItemsArray.addAll(transactionAccount.lastUsedWithdrawDescsArray());
    	}
    	
    	// Copied into an ArrayList because Bundle.putSerializable needs a Serializable type, which
    	// the List interface is not.
    	ArrayList<StringHistoryItem> historyItems = new ArrayList<StringHistoryItem>();
    	historyItems.addAll(stringItemsArray);
        b.putSerializable("historyItems", historyItems);
        b.putBoolean("typeInDescTypeFeature", true);
        b.putString("lblTitle", getResources().getString(R.string.BTN_DESCRIPTION));
        
        // Concatenating with "" turns the field's CharSequence into a String; the text typed so
        // far is sent as the history filter.
        String filterString = "" + transactionDescTextField.getText();
        
        b.putString("filterString", filterString);
        
        Intent intent = new Intent(this, StringHistoryItemsActivity.class);
        intent.putExtras(b);
        startActivityForResult(intent, ACTIVITY_RESULT_PICK_DESC_HISTORY);
    }
	
	
	private void tapTitleHelpButton() {
    	tapDoneKeyboard();
    	
        Intent intent = new Intent(this, PopoverHelpDynamicTextActivity.class);
        intent.putExtra("helpText",getResources().getString(R.string.TEXT_TRANSACTION_RECONCILE_HELP));
	    startActivity(intent);
    }
	
	
	/**
	 * Done tapped
	 */
	private void tapDone() {        
		
		if (!isPerformingTask) {
			isPerformingTask = true;
		
			tapDoneKeyboard();
			
    		// On failure the invalid views are highlighted and the loop stops at the first
    		// EditText among them. Only if that is the amount field does the keypad open, after
    		// 500 ms. For example, with an empty description and a bad amount the list is
    		// [description, amount], so if the description view is an EditText at runtime, the
    		// loop stops there and no keypad opens.
    		List<View> invalidFieldsArray = validateFields();
    	    if (invalidFieldsArray.size() != 0) {
    	    	DataValidatorHelper.highlightInvalidDataViewArray(invalidFieldsArray);
    	    	
    	    	for (final View obj : invalidFieldsArray) {
					if (obj instanceof EditText) {
						final EditText field = (EditText)obj;
						field.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (field == transactionReconciledBallanceTextField) {
									mCustomKeyboard.showCustomKeyboard(field);
								}
							}
						}, 500);
						
						break;
					}
				}
    	    	
    	    	isPerformingTask = false;
        		return;
    	    }
	
    		// Formatting characters are stripped before parsing, because validateFields only
    		// checked that the raw text is a number.
    		String stripedTransactionReconciledBallanceTextField = NumberFormatHelper.stripNumberFormatFromString(transactionReconciledBallanceTextField.getText().toString());
	    	Double ballance = NumberHelper.parseDouble(stripedTransactionReconciledBallanceTextField);
	        
	        Transaction newTransaction;
	        
		    {
		        // Same credit card rule as setTransactionAccount: with calculateUsed the entered
		        // value is passed as the amount used, otherwise as the target balance. Both use
		        // the current time as the date.
		        boolean calculateUsed = false;
		        if (transactionAccount.getAccountType().equals("CreditCardAccount") &&
		        (transactionAccount.getInfoDisplayMode().intValue() == 0)) {
		        	calculateUsed = true;
		        }
		        
		        if (!isEditMode) {
		        	if (!calculateUsed) {
		        		newTransaction = ObdeTraManager.sharedManager().createReconcileTransactionForAccountWithBallance(transactionAccount,
			                transactionDescTextField.getText().toString(), transactionNotesTextField.getText().toString(), ballance, new Date());
		        	} else {
		        		newTransaction = ObdeTraManager.sharedManager().createReconcileTransactionForAccountWithUsed(transactionAccount,
				                transactionDescTextField.getText().toString(), transactionNotesTextField.getText().toString(), ballance, new Date());
		        	}

                    // The pending-transaction help is shown only for a newly created transaction
                    // whose status is 1, never after an edit.
                    if (newTransaction.getStatus().intValue() == 1)
                        showPendingTransactionHelpOnceInWindow(this);
		        } else {
		            // Edit mode updates transactionToEdit in place with the current field values
		            // and the current time.
		            ObdeTraManager.sharedManager().editReconcileTransaction(transactionToEdit, transactionAccount,
		            		transactionDescTextField.getText().toString(), transactionNotesTextField.getText().toString(), ballance, new Date());
		        }
		    }
		    
		    
		    isPerformingTask = false;
	        // Calls the superclass directly, skipping this class's onBackPressed keypad check, so
	        // the screen always closes after saving.
	        super.onBackPressed();
        }
	}
	
	/*
	 * Validates transaction fields. Blinks EditTexts, that does not contain valid data
	 */
	private List<View> validateFields() {
		List<View> invalidFieldsArray = new ArrayList<View>();
		if (transactionAccount == null) {
    		invalidFieldsArray.add(transactionAccountButton);
    	}
		
		if (!DataValidatorHelper.isNotEmpty(transactionDescTextField.getText().toString().trim())) {
    		invalidFieldsArray.add(transactionDescTextField);
    	}
		if (!DataValidatorHelper.isNumber(transactionReconciledBallanceTextField.getText().toString())) {
			invalidFieldsArray.add(transactionReconciledBallanceTextField);
		} else {
			boolean calculateUsed = false;
			
			if (transactionAccount != null && transactionAccount.getAccountType().equals("CreditCardAccount") &&
		        (transactionAccount.getInfoDisplayMode().intValue() == 0)) {
						calculateUsed = true;
			}
			
			String transactionReconciledBalanceStr = transactionReconciledBallanceTextField.getText().toString();
			transactionReconciledBalanceStr = NumberFormatHelper.stripNumberFormatFromString(transactionReconciledBalanceStr);
			
			if (calculateUsed && NumberHelper.parseDouble(transactionReconciledBalanceStr) < 0)
				invalidFieldsArray.add(transactionReconciledBallanceTextField);
		}

		return invalidFieldsArray;
	}
	
	/**
	 * Return from activity started for result
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results change nothing. The account is read from "account" only when the
        // "accountDidSelected" flag is present, and setTransactionAccount then refreshes the
        // currency and hint.
        if (requestCode == ACTIVITY_RESULT_PICK_ACCOUNTS)  {
        	if (resultCode == RESULT_OK) {
        		if (data.hasExtra("accountDidSelected")) {
        			setTransactionAccount((Account) data.getSerializableExtra("account"));
        		}
        	}
        } else if (requestCode == ACTIVITY_RESULT_PICK_DESC_HISTORY) {
        	if (resultCode == RESULT_OK) {
        		// A picked history "item" takes precedence over a typed "newValue".
        		if (data.hasExtra("item")) {
        			StringHistoryItem item = (StringHistoryItem) data.getSerializableExtra("item");
            		transactionDescTextField.setText(item.getString());
        		} else if (data.hasExtra("newValue")) {
        			transactionDescTextField.setText(data.getStringExtra("newValue"));
        		}
        	}
        } else {
			super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes a visible keypad. While the keypad is animating, back falls through to
        // the normal close.
        if( mCustomKeyboard.isCustomKeyboardVisible() && !mCustomKeyboard.isAnimating() ){
            mCustomKeyboard.hideCustomKeyboard();
        } else {
            super.onBackPressed();
        }
    }
}
