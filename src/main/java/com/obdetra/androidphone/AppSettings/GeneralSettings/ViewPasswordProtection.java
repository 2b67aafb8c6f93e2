/*
 * Shows a full-screen PIN pad as an overlay view and reports to a listener whether the entered
 * code matched the user's stored protection password. Digit taps append to a private buffer and
 * backspace trims it. Every change goes through setPassword, which redraws the asterisk slots, and
 * then updatePasswordLabels, which caps the buffer and decides when to check it. On a match the
 * attempt counter is reset, the listener is told, and the view slides out and removes itself from
 * the activity's content root. On a mismatch the field shakes and clears; in delete-data mode each
 * miss also spends one of the manager's remaining attempts, and the last one ends in a failure
 * callback.
 */
package com.obdetra.androidphone.AppSettings.GeneralSettings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.CustomUi.Helpers.SoundHelper;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;

import java.util.ArrayList;
import java.util.List;

public class ViewPasswordProtection extends RelativeLayout implements View.OnClickListener {

private LinearLayout passwordTextField;
private Button cancelButton;
private Button btnPadBackspace;
private Button btnPad1;
private Button btnPad2;
private Button btnPad3;
private Button btnPad4;
private Button btnPad5;
private Button btnPad6;
private Button btnPad7;
private Button btnPad8;
private Button btnPad9;
private Button btnPad0;

/**
 * Holds the ten digit buttons so the constructor can set every label in one loop.
 */
List<Button> btns = new ArrayList<Button>();
/**
 * The typed digits so far. Write it only through setPassword so the asterisk slots stay in step
 * with it.
 */
private String password = "";
private boolean isDeleteAppDataMode = false;
/**
 * Once set, the cancel button and the back key both stop closing the view.
 */
private boolean cannotBeClosed = false;
private NumericPadListener numericPadListener;
/**
 * Set as soon as closing starts, so digit taps during the slide-out animation are ignored.
 */
private boolean viewIsClosing = false;
private TextView deleteDataMessageLabel;
private TextView loggedAsUserLabel;


/**
 * Each digit button's tag holds its digit, and that tag string is what gets appended to the
 * buffer.
 */
private class NumericPadListener implements OnClickListener {
    public void onClick(View v) {
		if(!viewIsClosing){
			addCharToPassword(v.getTag().toString());
        }
    }
}

public ViewPasswordProtection(Context context) {
    super(context);
    this.numericPadListener = new NumericPadListener();

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The layout is inflated without a parent and then added with MATCH_PARENT params, so it fills
    // this overlay.
    View inflatedView = inflater.inflate(R.layout.layout_password_activity, null);
    this.addView(inflatedView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

    OnSwipeTouchListener.setSwipeToGoBackGesture(findViewById(R.id.contentScrool), getContext());

    passwordTextField = (LinearLayout)findViewById(R.id.passwordTextField);

    cancelButton = (Button)findViewById(R.id.cancelButton);
    cancelButton.setOnClickListener(this);

    btnPadBackspace = (Button)findViewById(R.id.btnPadBackspace);
    btnPadBackspace.setOnClickListener(this);

    btnPad1 = (Button)findViewById(R.id.btnPad1);
    btnPad1.setOnClickListener(numericPadListener);
    btns.add(btnPad1);
    btnPad2 = (Button)findViewById(R.id.btnPad2);
    btnPad2.setOnClickListener(numericPadListener);
    btns.add(btnPad2);
    btnPad3 = (Button)findViewById(R.id.btnPad3);
    btnPad3.setOnClickListener(numericPadListener);
    btns.add(btnPad3);
    btnPad4 = (Button)findViewById(R.id.btnPad4);
    btnPad4.setOnClickListener(numericPadListener);
    btns.add(btnPad4);
    btnPad5 = (Button)findViewById(R.id.btnPad5);
    btnPad5.setOnClickListener(numericPadListener);
    btns.add(btnPad5);
    btnPad6 = (Button)findViewById(R.id.btnPad6);
    btnPad6.setOnClickListener(numericPadListener);
    btns.add(btnPad6);
    btnPad7 = (Button)findViewById(R.id.btnPad7);
    btnPad7.setOnClickListener(numericPadListener);
    btns.add(btnPad7);
    btnPad8 = (Button)findViewById(R.id.btnPad8);
    btnPad8.setOnClickListener(numericPadListener);
    btns.add(btnPad8);
    btnPad9 = (Button)findViewById(R.id.btnPad9);
    btnPad9.setOnClickListener(numericPadListener);
    btns.add(btnPad9);
    btnPad0 = (Button)findViewById(R.id.btnPad0);
    btnPad0.setOnClickListener(numericPadListener);
    btns.add(btnPad0);

    deleteDataMessageLabel = (TextView)findViewById(R.id.deleteDataMessageLabel);
    deleteDataMessageLabel.setVisibility(INVISIBLE);

    loggedAsUserLabel = (TextView)findViewById(R.id.loggedAsUserLabel);

    // The "logged in as" line appears only when sync is on; otherwise it stays hidden.
    User user = ObdeTraManager.sharedManager().getUser();
    if(user.getSyncEnabled()){
        loggedAsUserLabel.setText(String.format(getResources().getString(R.string.LBL_LOGED_IN_AS_A), user.getSyncLogin()));
    } else {
        loggedAsUserLabel.setVisibility(INVISIBLE);
    }

    // Button text comes from each tag, formatted by NumberFormatHelper, not from the layout. A tag
    // that is not an integer makes parseInt throw NumberFormatException here.
    for (Button btn : btns) {
        Integer i = Integer.parseInt(btn.getTag().toString());
        btn.setText(NumberFormatHelper.stringFromCurrencyNumber(i));
    }
}


public void setIsDeleteAppDataMode(boolean b){
    isDeleteAppDataMode = b;
}

/**
 * A one-way switch: nothing in this class clears it again.
 */
public void setCannotBeClosed(){
    cannotBeClosed = true;
}

/**
 * Hides cancel and retitles the screen only when passed true; false leaves both as they are.
 */
public void setDisableCancelButton(boolean cancelBtnDisabled){
	if(cancelBtnDisabled==true){
		cancelButton.setVisibility(View.GONE);
		
		TextView lblTitle=(TextView)findViewById(R.id.lblTitle);
		lblTitle.setText(R.string.MENU_TITLE_PIN_PROTECTION);
	}
}

public void showDisableForgotButton(){
	User user = ObdeTraManager.sharedManager().getUser();
	user.getSyncEnabled().booleanValue();
}



/**
 * ACTIONS
 **/


private void addCharToPassword(String c){

    SoundHelper.playButtonTapSound();

    // Append first, then let updatePasswordLabels cap the buffer and decide whether to check it.
    setPassword(getPassword() + c);
    this.updatePasswordLabels();

}
private void tapBackspace(){

    SoundHelper.playButtonTapSound();

    // An empty or one-character buffer becomes empty; otherwise the last character is dropped, so
    // "123" becomes "12".
    if (getPassword().length() <= 1) {
        setPassword("");
    } else {
        setPassword(getPassword().substring(0, getPassword().length()-1));
    }
    this.updatePasswordLabels();

}
private void updatePasswordLabels(){

    // Keeps at most four characters. "12345" would be cut back to "1234" before the check.
    if (getPassword().length() > 4) {
        setPassword(getPassword().substring(0, 4));
    }

     String usersPassword = ObdeTraManager.sharedManager().getUser().getProtectionPassword();

    // A check runs at exactly four digits, or earlier if the buffer already equals the stored
    // password. For example, a stored "12" is accepted on the second tap. A wrong entry is only
    // checked once four digits are typed.
    if(getPassword().length() == 4 || getPassword().equals(usersPassword)) {
        this.tapDone();
    }
}
private void tapDone(){

    String userPassword = ObdeTraManager.sharedManager().getUser().getProtectionPassword();

    // The length check means an empty buffer is never accepted, even when the stored password is
    // empty.
    if (getPassword().length() > 0 && getPassword().equals(userPassword)) {

        // Correct password
        ObdeTraManager.sharedManager().resetWrongPasswordAttemptCountLeft();
        deleteDataMessageLabel.setVisibility(INVISIBLE);

        // The listener must be set before a correct entry, because it is called here without a
        // check and before the close animation starts.
        mOnProtectionPasswordListener.protectionViewDidAcceptPassword(getPassword());

        this.closeView();
    }
    else {
        // Wrong password
        if (isDeleteAppDataMode) {
            // attemptsCount is the number of attempts left, kept by the manager. If it is above
            // one, the count drops by one and is shown: 3 becomes 2 and the label shows 2. At one
            // or below, a dialog appears, and its OK button sends the failure callback.
            int attemptsCount = ObdeTraManager.sharedManager().wrongPasswordAttemptCountLeft();
            if(attemptsCount > 1) {
                ObdeTraManager.sharedManager().setWrongPasswordAttemptCountLeft(attemptsCount-1);

                deleteDataMessageLabel.setText(String.format(getResources().getString(R.string.ALERT_BEFORE_10_WRONG_PASSWORDS),attemptsCount-1));
                deleteDataMessageLabel.setVisibility(VISIBLE);
                this.blinkDeleteDataMessage();
            }
            else if(attemptsCount <= 1) {
                new AlertDialog.Builder(getContext()).setMessage(R.string.ALERT_WRONG_PIN_PASSWORD_ENTERED_10_TIMES).setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResultFailed();
                    }

                }).show();
            }
        }

        // Runs for every mismatch, in both modes, including the one that opens the final dialog.
        this.shakeView(passwordTextField);
        setPassword("");
    }
}
private void closeView(){

    viewIsClosing = true;

    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_up2);
    animation.setAnimationListener( new Animation.AnimationListener() {

        @Override public void onAnimationStart(Animation animation) { }
        @Override public void onAnimationRepeat(Animation animation) { }
        @Override  public void onAnimationEnd(Animation animation) {

            // Assumes the context is an Activity and that the content root's first child is the
            // RelativeLayout holding this view; otherwise the casts throw ClassCastException.
            Activity activity = (Activity)getContext();
            ViewGroup view = (ViewGroup) activity.getWindow().getDecorView();
            RelativeLayout layout = (RelativeLayout) ((ViewGroup)view.findViewById(android.R.id.content)).getChildAt(0);
            layout.removeView(ViewPasswordProtection.this);

        }
    });
    this.startAnimation(animation);
}
/**
 * This runs from the dialog's OK button, after tapDone has already cleared the buffer, so the
 * listener gets an empty string.
 */
private void setResultFailed() {
    mOnProtectionPasswordListener.protectionViewDidFailPassword10Times(getPassword());
    this.closeView();
}


private void blinkDeleteDataMessage(){
    // blink message
    Animation animation = AnimationUtils.loadAnimation(getContext(),R.anim.anim_blink);
    deleteDataMessageLabel.startAnimation(animation);
}
private void shakeView(View view){
    Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.anim_shake);
    view.startAnimation(shake);
}


/**
 * Digit buttons use NumericPadListener, so only backspace and cancel reach this method.
 */
public void onClick(View v) {
    if(v == btnPadBackspace) {
        this.tapBackspace();
    } else if(v == cancelButton && !cannotBeClosed) {
        this.closeView();
    }
}



/**
 * SETTERS / GETTERS
 **/

private String getPassword() {
    return password;
}

/**
 * The first loop puts an asterisk in the first length slots, and the second blanks the rest. With
 * length 2 and four TextView children, slots 0 and 1 show asterisks and slots 2 and 3 are blank. A
 * child that is not a TextView is skipped but still takes its index.
 */
private void setPassword(String password) {
    this.password = password;

    int passwordLength = password.length();
    int i = 0;

    for (i=0; i < passwordTextField.getChildCount() && i < passwordLength; ++i) {
        if ((passwordTextField.getChildAt(i)) instanceof TextView) {
            ((TextView)(passwordTextField.getChildAt(i))).setText(R.string.asterisk);
        }
    }
    for (i=passwordLength; i < passwordTextField.getChildCount(); ++i) {
        if ((passwordTextField.getChildAt(i)) instanceof TextView) {
            ((TextView)(passwordTextField.getChildAt(i))).setText(R.string.blank);
        }
    }
}

/**
 * Returns true for every key, so key events reported here all count as handled. Back closes the
 * view unless closing has been disabled.
 */
@Override
public boolean dispatchKeyEventPreIme (KeyEvent event) {

        Log.e("protection view", "dispatchKeyEventPreIme");
    if (this.getContext() != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        if(!cannotBeClosed) {
            this.closeView();
        }
    }
    return true;
}


private OnProtectionPasswordListener mOnProtectionPasswordListener;
public void setOnProtectionPasswordListener(OnProtectionPasswordListener onProtectionPasswordListener) {
    mOnProtectionPasswordListener = onProtectionPasswordListener;
}
/**
 * Accept receives the typed code. The failure callback fires only from the delete-data mode's
 * final-attempt dialog.
 */
public interface OnProtectionPasswordListener {
    public void protectionViewDidAcceptPassword(String password);
    public void protectionViewDidFailPassword10Times(String password);
}

}
