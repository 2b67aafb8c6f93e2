/*
 * Lets the user change a numeric PIN in three steps: type the current PIN, type a new four-digit
 * PIN, then type it again. Digit and backspace taps edit the string for the current step, and each
 * edit runs updatePasswordLabels, which checks the input against the stored protection password
 * and either moves the state forward or clears a step with an error. setState and the three PIN
 * setters rebuild a three-page ViewPager whose cards show asterisks for the digits typed so far.
 * On a confirmed match, the new and stored PINs go back to the caller as result extras.
 */
package com.obdetra.androidphone.AppSettings.GeneralSettings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.ModalActivity;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.CustomUi.Helpers.SoundHelper;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;

/**
 * Handles the cancel and backspace buttons through onClick, while the ten digit buttons share
 * NumericPadListener.
 */
public class EditPasswordActivity extends ModalActivity implements OnClickListener {

    private TextView errorMessageLabel;
    private TextView helpMessageLabel;
	private ViewPager gallery1;
	private Button cancelButton;
	private Button forgotPasswordButton;
	/**
	 * Steps in the order they are reached; the current value decides which of the three strings a
	 * tap edits and which pager card is shown.
	 */
	private enum EditPasswordViewControllerState {
		EditPasswordViewControllerStateOld,
		EditPasswordViewControllerStateNew,
		EditPasswordViewControllerStateNewConfirm
	};
	private EditPasswordViewControllerState state;
	
	/**
	 * Only backspace uses the activity as its listener; the digit buttons feed addCharToPassword
	 * through the shared listener.
	 */
	private Button btnPadBackspace, btnPad1, btnPad2, btnPad3, btnPad4, btnPad5,btnPad6, btnPad7, btnPad8, btnPad9, btnPad0;

	private NumericPadListener numericPadListener = new NumericPadListener();
	private PinAdapter adapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		screenName = "Edit password";
		// Android requires window features to be requested before any content is set, so this must
		// stay ahead of setContentView.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_edit_password_activity);
        OnSwipeTouchListener.setSwipeToGoBackGesture(findViewById(R.id.contentScrool), this);
        final RelativeLayout viewPinScroll = (RelativeLayout)findViewById(R.id.viewPinScroll);

        errorMessageLabel = (TextView)findViewById(R.id.errorMessageLabel);
        helpMessageLabel = (TextView)findViewById(R.id.helpMessageLabel);
		gallery1 = (ViewPager)findViewById(R.id.gallery1);

		// One page per step: page 0 for the old PIN, 1 for the new PIN, 2 for the confirmation.
		adapter = new PinAdapter(3);
		gallery1.setAdapter(adapter);
		gallery1.setCurrentItem(0);
        // A clickable overlay is added last to the PIN area, so touches there land on it rather
        // than on the pager beneath.
        final RelativeLayout rl = new RelativeLayout(this);
        rl.setClickable(true);
        viewPinScroll.addView(rl);
        // Posted because the container has no measured height until the first layout pass; running
        // it now would size the overlay to zero.
        rl.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewPinScroll.getMeasuredHeight());
                rl.setLayoutParams(lp);
            }
        });
		cancelButton = (Button)findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(this);
		forgotPasswordButton = (Button)findViewById(R.id.forgotPasswordButton);
		
		btnPadBackspace = (Button)findViewById(R.id.btnPadBackspace);
		btnPadBackspace.setOnClickListener(this);
		btnPad1 = (Button)findViewById(R.id.btnPad1);
		btnPad1.setOnClickListener(numericPadListener);
		btnPad2 = (Button)findViewById(R.id.btnPad2);
		btnPad2.setOnClickListener(numericPadListener);
		btnPad3 = (Button)findViewById(R.id.btnPad3);
		btnPad3.setOnClickListener(numericPadListener);
		btnPad4 = (Button)findViewById(R.id.btnPad4);
		btnPad4.setOnClickListener(numericPadListener);
		btnPad5 = (Button)findViewById(R.id.btnPad5);
		btnPad5.setOnClickListener(numericPadListener);
		btnPad6 = (Button)findViewById(R.id.btnPad6);
		btnPad6.setOnClickListener(numericPadListener);
		btnPad7 = (Button)findViewById(R.id.btnPad7);
		btnPad7.setOnClickListener(numericPadListener);
		btnPad8 = (Button)findViewById(R.id.btnPad8);
		btnPad8.setOnClickListener(numericPadListener);
		btnPad9 = (Button)findViewById(R.id.btnPad9);
		btnPad9.setOnClickListener(numericPadListener);
		btnPad0 = (Button)findViewById(R.id.btnPad0);
		btnPad0.setOnClickListener(numericPadListener);

		// setting up state
		state = EditPasswordViewControllerState.EditPasswordViewControllerStateOld;
	}
	
	private class NumericPadListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// The digit comes from the button's tag, so every digit button needs a tag; a null tag
			// would throw here.
			addCharToPassword(v.getTag().toString());
		}
	}
	
	/**
	 * Appends the digit to the current step's string, and each setter redraws the cards.
	 * updatePasswordLabels then decides whether the step is done.
	 */
	private void addCharToPassword(String theChar) {
        SoundHelper.playButtonTapSound();
		if (this.getState() == EditPasswordViewControllerState.EditPasswordViewControllerStateOld) {
			setPasswordOldString(getPasswordOldString() + theChar);
		} else if (this.getState() == EditPasswordViewControllerState.EditPasswordViewControllerStateNew) {
			setPasswordNewString(getPasswordNewString() + theChar);
		} else {
			setPasswordNewConfirmString(getPasswordNewConfirmString() + theChar);
		}
		
		// clear warning message - if any
		errorMessageLabel.setText("");
		
		// validate input
		updatePasswordLabels();
	}
	
	/**
	 * Runs after every tap and advances the state at most one step per call. For the old PIN it
	 * compares each prefix, so with a stored PIN "1234" the move to New happens on the fourth
	 * digit.
	 */
	private void updatePasswordLabels() {
		String usersPassword = ObdeTraManager.sharedManager().getUser().getProtectionPassword();
		
		if (getPasswordOldString().length() > 0 && this.getState() == EditPasswordViewControllerState.EditPasswordViewControllerStateOld) {
			
			if (usersPassword.equals(getPasswordOldString()) ) {
				this.setState(EditPasswordViewControllerState.EditPasswordViewControllerStateNew);
			} else if (getPasswordOldString().length() >= 4) {
				setPasswordOldString("");
				errorMessageLabel.setText(R.string.ALERT_OLD_PIN_IS_INCORRECT);
                shakeView(gallery1);
			}
		
		} else if (getPasswordNewString().length() == 4 && this.getState() == EditPasswordViewControllerState.EditPasswordViewControllerStateNew) {
			
			// The new PIN is fixed at exactly four digits; reaching that length moves on to
			// confirmation without any further check.
			setState(EditPasswordViewControllerState.EditPasswordViewControllerStateNewConfirm);
			
		} else if (getPasswordNewConfirmString().length() == 4 && this.getState() == EditPasswordViewControllerState.EditPasswordViewControllerStateNewConfirm) {
			// Both strings are four digits here, so equal means the same PIN.
			if (getPasswordNewString().equals(getPasswordNewConfirmString())) {
					Intent returnIntent = new Intent();
					// The caller receives both the new PIN and the stored one; this activity never
					// writes the new PIN itself.
					returnIntent.putExtra("passwordNewString", getPasswordNewString());
					returnIntent.putExtra("usersPassword", usersPassword);
                setResult(RESULT_OK, returnIntent);
				// Leaves through the parent's back handling after setting the result, so the
				// caller sees RESULT_OK with the extras.
				super.onBackPressed();
			} else {
				
				// On mismatch, both new strings are cleared before returning to New, so the user
				// re-enters the new PIN from scratch rather than only the confirmation.
				setPasswordNewString("");
				setPasswordNewConfirmString("");
				setState(EditPasswordViewControllerState.EditPasswordViewControllerStateNew);
				errorMessageLabel.setText(R.string.PIN_PASSWORDS_DO_NOT_MATCH);
			}
			
		}
	}
	
    private void shakeView(View view) {
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.anim_shake);
        view.startAnimation(shake);
    }

	/**
	 * Removes the last character of the current step's string. An empty string is left as is, and
	 * backspace never moves back to an earlier step.
	 */
	private void tapBackspace() {
        SoundHelper.playButtonTapSound();
		if (this.getState() == EditPasswordViewControllerState.EditPasswordViewControllerStateOld) {
			
			if (getPasswordOldString().length() > 0) {
				setPasswordOldString(getPasswordOldString().substring(0, getPasswordOldString().length()-1));
			}
			
		} else if (this.getState() == EditPasswordViewControllerState.EditPasswordViewControllerStateNew) {

			if (getPasswordNewString().length() > 0) {
				setPasswordNewString(getPasswordNewString().substring(0, getPasswordNewString().length()-1));
			}
			
		} else if (this.getState() == EditPasswordViewControllerState.EditPasswordViewControllerStateNewConfirm) {

			if (getPasswordNewConfirmString().length() > 0) {
				setPasswordNewConfirmString(getPasswordNewConfirmString().substring(0, getPasswordNewConfirmString().length()-1));
			}
			
		}
		
		// validate input
		updatePasswordLabels();	
	}
	
	
	//==============================================================================
	// Actions
	//==============================================================================
	@Override
	public void onClick(View v) {
		// Cancel leaves without calling setResult, so the caller gets no new PIN.
		if (v == cancelButton) {
            super.onBackPressed();
        }

        if (v == forgotPasswordButton) {
            tapForgotPassword();
		 } else if (v == btnPadBackspace) {
			 tapBackspace();
		 }
	}
	
	private void tapForgotPassword() {
	}
	
	//==============================================================================
	// Properties
	//==============================================================================
	private EditPasswordViewControllerState getState() {
		return state;
	}
	
	/**
	 * Switches on the current state so each transition can start the pager on the card being left
	 * and then slide to the new one. The help label is then set from the target state.
	 */
	private void setState(EditPasswordViewControllerState newState) {
		switch (state) {
		case EditPasswordViewControllerStateOld:

			// From Old, any target is accepted and the pager slides straight to page 1.
			state = newState;
			adapter = new PinAdapter(3);
			gallery1.setAdapter(adapter);
			gallery1.setCurrentItem(1, true);
			break;

		case EditPasswordViewControllerStateNew:
			if (newState == EditPasswordViewControllerState.EditPasswordViewControllerStateNewConfirm) {

				state = newState;
				adapter = new PinAdapter(3);
				gallery1.setAdapter(adapter);
				// Jumping to the old card first and then scrolling after 20 ms lets the replaced
				// adapter settle, so the user sees a slide rather than a jump.
				gallery1.setCurrentItem(1);

                gallery1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gallery1.setCurrentItem(2, true);
                        gallery1.setVisibility(View.VISIBLE);
                    }
                }, 20);
            } else if (newState == EditPasswordViewControllerState.EditPasswordViewControllerStateOld) {

				state = newState;
				adapter = new PinAdapter(3);
				gallery1.setAdapter(adapter);
				gallery1.setCurrentItem(1);

                gallery1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gallery1.setCurrentItem(0, true);
                        gallery1.setVisibility(View.VISIBLE);
                    }
                }, 20);
            }
			break;

		case EditPasswordViewControllerStateNewConfirm:
			if (newState == EditPasswordViewControllerState.EditPasswordViewControllerStateNew) {
				state = newState;
				adapter = new PinAdapter(3);
				gallery1.setAdapter(adapter);
				gallery1.setCurrentItem(2);
                gallery1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gallery1.setCurrentItem(1, true);
                        gallery1.setVisibility(View.VISIBLE);
                    }
                }, 20);
            } else if (newState == EditPasswordViewControllerState.EditPasswordViewControllerStateOld) {

				state = newState;
				adapter = new PinAdapter(3);
				gallery1.setAdapter(adapter);
				gallery1.setCurrentItem(2);
                gallery1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gallery1.setCurrentItem(1, true);
                        gallery1.setVisibility(View.VISIBLE);
                    }
                }, 20);
            }
			break;

		default:
			break;
		}
		
		
		// Follows newState rather than state, so the label changes even for a transition that the
		// switch above did not act on.
		if (newState == EditPasswordViewControllerState.EditPasswordViewControllerStateOld) {
			helpMessageLabel.setText(R.string.LBL_OLD_PIN_PASSWORD);
		} else if (newState == EditPasswordViewControllerState.EditPasswordViewControllerStateNew) {
			helpMessageLabel.setText(R.string.LBL_NEW_PIN_PASSWORD);
		} else if (newState == EditPasswordViewControllerState.EditPasswordViewControllerStateNewConfirm) {
			helpMessageLabel.setText(R.string.LBL_CONFIRM_NEW_PIN_PASSWORD);
		}
	}
	
	/**
	 * The three strings start empty. The setters only ever receive "" or an extended or trimmed
	 * copy, so none of them is null.
	 */
	private String passwordOldString = "";
	private String passwordNewString = "";
	private String passwordNewConfirmString = "";
	
	
	private String getPasswordOldString() {
		return passwordOldString;
	}
	
	private void setPasswordOldString(String passwordOldString) {
		this.passwordOldString = passwordOldString;
		// Each setter replaces the adapter so every card is re-inflated with the new asterisk
		// count, then jumps to its own step's card without animation.
		adapter = new PinAdapter(3);
		gallery1.setAdapter(adapter);
		gallery1.setCurrentItem(0, false);
	}
	
	private String getPasswordNewString() {
		return passwordNewString;
	}
	
	private void setPasswordNewString(String passwordNewString) {
		this.passwordNewString = passwordNewString;
		adapter = new PinAdapter(3);
		gallery1.setAdapter(adapter);
		gallery1.setCurrentItem(1, false);
	}
	
	private String getPasswordNewConfirmString() {
		return passwordNewConfirmString;
	}
	
	
	private void setPasswordNewConfirmString(String passwordNewConfirmString) {
		this.passwordNewConfirmString = passwordNewConfirmString;
		adapter = new PinAdapter(3);
		gallery1.setAdapter(adapter);
		gallery1.setCurrentItem(2, false);
	}
	
	
	//==============================================================================
	// PinAdapter
	//==============================================================================
	private class PinAdapter extends PagerAdapter {
		/**
		 * Fixed at 3 by every caller, one card per step.
		 */
		private int noPages;

		public PinAdapter(int noPages) {
			this.noPages = noPages;
		}

		@Override
		public int getCount() {
			return noPages;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			LayoutInflater inflater = (LayoutInflater) EditPasswordActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View v = inflater.inflate(R.layout.card_password_pin_numbers, null);
			
			// get password length
			int passwordLength = getPasswordOldString().length();
			// Every card shows the length of the current step's string, not a length tied to its
			// own position, so all three cards look the same at any moment.
			if (getState() == EditPasswordViewControllerState.EditPasswordViewControllerStateNew) {
				passwordLength = getPasswordNewString().length();
			} else if (getState() == EditPasswordViewControllerState.EditPasswordViewControllerStateNewConfirm) {
				passwordLength = getPasswordNewConfirmString().length();
			}
			
			// show one asterisk per entered digit, blanks for the rest
			LinearLayout linearContainer = (LinearLayout) v.findViewById(R.id.linearContainer);
			
			int i;
			// Fills the first passwordLength text views with asterisks and blanks the rest; with
			// two digits typed and four text views, the card shows two asterisks and two blanks.
			for (i = 0; i < linearContainer.getChildCount() && i < passwordLength; i++) {
				if (linearContainer.getChildAt(i) instanceof TextView) {
					((TextView)linearContainer.getChildAt(i)).setText(R.string.asterisk);
				}
			}
			
			for (i = passwordLength; i < linearContainer.getChildCount(); i++) {
				if (linearContainer.getChildAt(i) instanceof TextView) {
					((TextView)linearContainer.getChildAt(i)).setText(R.string.blank);
				}
			}
			
			((ViewPager) collection).addView(v);

			return v;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the pager keeps no adapter state across recreation.
			return null;
		}

		@Override
		public int getItemPosition(Object object) {
			// Reporting every page as gone makes the pager rebuild its pages whenever it rechecks
			// positions, instead of reusing stale cards.
			return POSITION_NONE;
		}
	}
}
