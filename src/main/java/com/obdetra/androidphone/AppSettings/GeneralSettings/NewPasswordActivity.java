/*
 * Collects a new four-digit PIN from an on-screen number pad in two rounds, entry and then
 * confirmation. Digits go to passwordString until it holds four, then isConfirmPassword flips and
 * later digits go to passwordConfirmString. updatePasswordLabels runs after every key: it clamps
 * both strings, moves the two-page ViewPager and rebuilds its pages so the asterisks track the
 * active string. When both strings hold four digits, tapDone returns the PIN as a RESULT_OK extra
 * if they match, or clears both and slides back to the first page. Cancel closes without setting a
 * result.
 */
package com.obdetra.androidphone.AppSettings.GeneralSettings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.ModalActivity;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.CustomUi.Helpers.SoundHelper;
import com.obdetra.androidphone.R;


public class NewPasswordActivity extends ModalActivity implements View.OnClickListener
{
	private Button cancelButton;
	private ViewPager gallery1;
	private PinAdapter adapter;
	private TextView errorMessageLabel;
	private TextView helpMessageLabel;
	
	/**
	 * Digits typed in the first round; updatePasswordLabels never lets it exceed four characters.
	 */
	private String passwordString;
	private String passwordConfirmString;
	/**
	 * False during the first round; it becomes true once passwordString reaches four digits, and
	 * only the mismatch branch of tapDone resets it.
	 */
	private boolean isConfirmPassword;
	
	// Numbers pad  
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
	
	// Numbers pad listener --------------------------------------------------------------------------------------------
	
	private NumericPadListener numericPadListener = new NumericPadListener();
	private class NumericPadListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// The button's tag supplies the appended digit, so each pad button's tag must hold its
			// digit.
			addCharToPassword( v.getTag().toString() );
		}
	}
	
	// Life cycle ------------------------------------------------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		this.screenName = "Enable PIN protection";

		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_new_password_activity);
		OnSwipeTouchListener.setSwipeToGoBackGesture(findViewById(R.id.contentScrool), this);
		
		
		errorMessageLabel = (TextView)findViewById(R.id.errorMessageLabel);
		errorMessageLabel.setVisibility(View.INVISIBLE);
		
		helpMessageLabel = (TextView)findViewById(R.id.helpMessageLabel);
		
		passwordString = new String();
		passwordConfirmString = new String();
		isConfirmPassword = false;
		
		gallery1 = (ViewPager)findViewById(R.id.gallery1);


		// Two pages: the first for entry, the second for confirmation.
		adapter = new PinAdapter(2); 
		gallery1.setAdapter(adapter);
		gallery1.setCurrentItem(0);

		
		// add click behind pin message
		
		final RelativeLayout viewPinScroll = (RelativeLayout) findViewById(R.id.viewPinScroll);
		
		// Added last, this clickable layout sits on top of the PIN area and takes the touches
		// there; its height is set in post, after layout, because the measured height of
		// viewPinScroll is not yet known during onCreate.
		final RelativeLayout rl = new RelativeLayout(this);
		rl.setClickable(true);
		viewPinScroll.addView(rl);
		rl.post(new Runnable() {
			
			@Override
			public void run() 
			{
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, viewPinScroll.getMeasuredHeight());
				rl.setLayoutParams(lp);
			}
		});
		
		
		
		
		cancelButton = (Button)findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(this);
		
		//  pad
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

	}
	
	@Override
	public void onClick(View v) 
	{
		if(v == cancelButton)
		{
			// Closes without setResult, so the caller receives RESULT_CANCELED.
			super.onBackPressed();
		}
		else if(v == btnPadBackspace)
		{
			tapBackspace();
		}
	}
	
	// Private methods -------------------------------------------------------------------------------------------------
	
	private void addCharToPassword(String character)
	{
		// add the char to the password being typed
		SoundHelper.playButtonTapSound();
		
		// The active round decides which string receives the digit.
		if(isConfirmPassword)
			passwordConfirmString += character;
		else
			passwordString += character;
		
		errorMessageLabel.setVisibility(View.INVISIBLE);
		updatePasswordLabels();
	}
	
	private void tapBackspace()
	{
		// remove the last character
		if(isConfirmPassword)
		{
			// In the confirmation round backspace edits only the confirmation; when that is empty
			// nothing changes, and the first-round PIN cannot be edited again.
			if(passwordConfirmString.length() > 0)
				passwordConfirmString= passwordConfirmString.substring(0, passwordConfirmString.length() - 1);
		}
		else
		{
			if(passwordString.length() > 0)
				passwordString = passwordString.substring(0, passwordString.length() - 1);
		}
		updatePasswordLabels();
	}
	
	private void updatePasswordLabels()
	{
		// Keeps both strings at four characters at most.
		if(passwordString.length() > 4)
			passwordString = passwordString.substring(0, 4);
		
		if(passwordConfirmString.length() > 4)
			passwordConfirmString = passwordConfirmString.substring(0, 4);
		

		if(passwordString.length() == 4)
		{
			// Switches to the confirmation page only when the fourth digit first lands, for
			// example right after typing 1234, while the confirmation is still empty.
			if(passwordConfirmString.length() == 0 && !isConfirmPassword)
			{
				gallery1.setCurrentItem(1);
				helpMessageLabel.setText(R.string.LBL_CONFIRM_PIN_PASSWORD);
			}
			isConfirmPassword = true;
		}
		
		if(passwordString.length() == 4 && passwordConfirmString.length() == 4)
		{
			// done only if the keys are equal
			tapDone();
		}
		else
		{
			// A fresh adapter makes the ViewPager recreate both pages so the asterisk count shows
			// the new length; the current page is restored without animation.
			int currentItem = gallery1.getCurrentItem();
			adapter = new PinAdapter(2); 
			gallery1.setAdapter(adapter);
			gallery1.setCurrentItem(currentItem, false);
		}
	}
	
	
	private void tapDone()
	{
		// Requires both strings to be non-empty and equal; for example 1234 and 1234 returns 1234,
		// while 1234 and 1243 goes to the reset branch.
		if(passwordString.length() > 0 && passwordString.equals(passwordConfirmString))
		{
			// the passwords match
			Intent returnIntent = new Intent();
			returnIntent.putExtra("passwordString", passwordString);
			setResult(RESULT_OK, returnIntent);
			
			// Finishes this modal after the result is set.
			super.onBackPressed();
		}
		else
		{
			// display the error label and reset the passwords
			errorMessageLabel.setVisibility(View.VISIBLE);
			errorMessageLabel.setText(R.string.PIN_PASSWORDS_DO_NOT_MATCH);
			helpMessageLabel.setText(R.string.LBL_ENTER_PIN_PASSWORD);
			
			passwordString = "";
			passwordConfirmString = "";
			isConfirmPassword = false;
			
			
			// need to reset 
			adapter = new PinAdapter(2); 
			gallery1.setAdapter(adapter);
			
			// Jumps to page 1 without animation, then 20 ms later scrolls smoothly to page 0, so
			// the user sees the pad slide back to the first round.
			gallery1.setCurrentItem(1, false);
			gallery1.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					gallery1.setCurrentItem(0, true);
					gallery1.setVisibility (View.VISIBLE);
					
				}
			}, 20);

		}
	}
	
	
	// Adapter ---------------------------------------------
	
	private class PinAdapter extends PagerAdapter
	{
		private int noPages; 
		
		public PinAdapter(int noPages)
		{
			this.noPages = noPages;
		}

		@Override
		public int getCount() 
		{
			return noPages;
		}
		
		@Override
		public Object instantiateItem(View collection, int position) 
		{
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.card_password_pin_numbers, null);
			
			// pads
			int passwordLength = passwordConfirmString.length();
			if(!isConfirmPassword) passwordLength = passwordString.length();
			
			
			LinearLayout linearContainer = (LinearLayout)v.findViewById(R.id.linearContainer);
			
			// Marks the first passwordLength TextView children with asterisks, so length 2 marks
			// children 0 and 1; the rest keep the text from the layout.
			for(int i = 0; i < linearContainer.getChildCount() && i < passwordLength; i++)
			{
				if(linearContainer.getChildAt(i) instanceof TextView)
				{
					((TextView)linearContainer.getChildAt(i)).setText(R.string.asterisk);
				}
			}
			for(int i = linearContainer.getChildCount(); i < passwordLength; i++)
			{
				if(linearContainer.getChildAt(i) instanceof TextView)
				{
					((TextView)linearContainer.getChildAt(i)).setText(R.string.blank);
				}
			}
			
			
			((ViewPager) collection).addView(v);
			return v;     

		}

		@Override
		public void destroyItem(View container, int position, Object object) 
		{
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) 
		{
			return view == ((View) object);
		}      

		@Override
		public Parcelable saveState() 
		{
			// Returns no saved state, so page contents come only from the current strings.
			return null;
		}

		@Override
		public int getItemPosition(Object object) 
		{
			// POSITION_NONE tells the ViewPager that existing pages are stale, so they are rebuilt
			// rather than reused.
			return POSITION_NONE;
		}
	}
	
}
