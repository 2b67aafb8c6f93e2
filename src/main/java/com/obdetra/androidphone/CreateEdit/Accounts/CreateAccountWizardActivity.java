/*
 * Lets the user pick one of four account types and opens the matching wizard in create mode,
 * passing "isEditMode" false. Each type has its own request code, and onActivityResult treats all
 * four alike. When any wizard returns RESULT_OK, this screen sets an OK result with an empty
 * intent and closes, so its caller, such as AccountsMainPageActivity, learns that an account was
 * created. A cancelled wizard leaves the picker open for another choice, and back presses are
 * ignored while the password screen is visible.
 */
package com.obdetra.androidphone.CreateEdit.Accounts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.CreateEdit.Accounts.AccountTypes.CreateBankChequeAccountWizardPage1Activity;
import com.obdetra.androidphone.CreateEdit.Accounts.AccountTypes.CreateBankSavingAccountWizardPageActivity;
import com.obdetra.androidphone.CreateEdit.Accounts.AccountTypes.CreateCashAccountWizardPageActivity;
import com.obdetra.androidphone.CreateEdit.Accounts.AccountTypes.CreateCreditCardAccountWizardPage1Activity;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.CustomObjects.ProtectedActivity;
import com.obdetra.androidphone.R;

public class CreateAccountWizardActivity extends ProtectedActivity implements View.OnClickListener {


    private static final int ACTIVITY_RESULT_CASH = 455;
    private static final int ACTIVITY_RESULT_CHECKING = 456;
    private static final int ACTIVITY_RESULT_CREDIT = 457;
    private static final int ACTIVITY_RESULT_SAVINGS = 458;
    private RelativeLayout btnAccountType1, btnAccountType2,btnAccountType3, btnAccountType4;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate, so the name is already assigned while the base class's
        // onCreate runs.
        this.screenName = "Add Account";

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.layout_select_account_type_wizzard_page_activity);

        // Swipe on the content goes back
        View mainScrool = findViewById(R.id.contentScrool);
        OnSwipeTouchListener.setSwipeToGoBackGesture(mainScrool, this);

        btnAccountType1 = (RelativeLayout) findViewById(R.id.btnAccountType1);
        btnAccountType1.setOnClickListener(this);
        btnAccountType2 = (RelativeLayout) findViewById(R.id.btnAccountType2);
        btnAccountType2.setOnClickListener(this);
        btnAccountType3 = (RelativeLayout) findViewById(R.id.btnAccountType3);
        btnAccountType3.setOnClickListener(this);
        btnAccountType4 = (RelativeLayout) findViewById(R.id.btnAccountType4);
        btnAccountType4.setOnClickListener(this);

        // Applies the custom font to the whole view tree under viewParent.
        GraphicsHelper.applyCustomFont(this, findViewById(R.id.viewParent));
    }

    /**
     * Rows map to types in layout order: 1 savings, 2 cheque, 3 credit card, 4 cash.
     */
    public void onClick(View v) {
        if (v == btnAccountType1) {
            tapBankSavingAccount();
        } else if (v == btnAccountType3) {
            tapCreditCardAccount();
        } else if (v == btnAccountType4) {
            tapCashAccount();
        } else if (v == btnAccountType2) {
            tapBankChequeAccount();
        }
    }

    private void tapBankSavingAccount() {
        Intent intent = new Intent(this, CreateBankSavingAccountWizardPageActivity.class);
        intent.putExtra("isEditMode", false);
        this.startActivityForResult(intent, ACTIVITY_RESULT_SAVINGS );
    }

    private void tapCreditCardAccount() {
        Intent intent = new Intent(this, CreateCreditCardAccountWizardPage1Activity.class);
        intent.putExtra("isEditMode", false);
        this.startActivityForResult(intent, ACTIVITY_RESULT_CREDIT);
    }

    private void tapCashAccount() {
        Intent intent = new Intent(this, CreateCashAccountWizardPageActivity.class);
        intent.putExtra("isEditMode", false);
        this.startActivityForResult(intent, ACTIVITY_RESULT_CASH);
    }

    private void tapBankChequeAccount() {
        Intent intent = new Intent(this, CreateBankChequeAccountWizardPage1Activity.class);
        intent.putExtra("isEditMode", false);
        this.startActivityForResult(intent, ACTIVITY_RESULT_CHECKING);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){

        if (requestCode == ACTIVITY_RESULT_CHECKING || requestCode == ACTIVITY_RESULT_CASH || requestCode == ACTIVITY_RESULT_CREDIT || requestCode == ACTIVITY_RESULT_SAVINGS) {

            // Only a successful wizard closes the picker; any other result code leaves it showing.
            if (resultCode == RESULT_OK) {
                Intent returnIntent = new Intent();
                this.setResult(RESULT_OK, returnIntent);
                // The result is set before closing so the caller receives it. Calling super's
                // onBackPressed skips this class's password check, so the picker always closes
                // here.
                super.onBackPressed();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the password screen is visible.
        if (!this.passwordScreenVisible) {
            super.onBackPressed();
        }
    }

}
