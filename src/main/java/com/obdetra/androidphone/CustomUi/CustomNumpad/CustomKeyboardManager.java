/*
 * Replaces the system soft keyboard with an in-app numeric keypad for registered EditText fields.
 * registerEditText adds one of two keypad views to the parent RelativeLayout, hidden, and stores
 * the field's settings in its tag. Focus, click and touch callbacks on the field then call
 * showCustomKeyboard or hideCustomKeyboard. Showing either slides a keypad in after a 350 ms delay
 * or, when one is already shown, swaps to the keypad the new field needs without animation. Hiding
 * cancels any pending slide-in and slides the keypad out. All paths share the shown and animating
 * flags, the current source field and the current animation, and report begin and end editing to
 * an optional listener.
 */
package com.obdetra.androidphone.CustomUi.CustomNumpad;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.CustomObjects.UIThemedTextFieldMultisize;
import com.obdetra.androidphone.R;

public class CustomKeyboardManager implements View.OnFocusChangeListener, View.OnTouchListener, View.OnClickListener{

	/**
	 * The two keypad views, one per keyboard type, each created on first registration of that type
	 * and shared by every field of that type.
	 */
	private CustomNumpadKeyboardViewController mCustomNumpadKeyboardViewController;
	private CustomNumpadKeyboardViewControllerV2 mCustomNumpadKeyboardViewControllerV2;
	private Activity mHostActivity;
	/**
	 * Optional view made visible while the keypad is up; it is only toggled when it is a
	 * RelativeLayout.
	 */
	private View viewForExtraSpace;
	private RelativeLayout parentView = null;
	/**
	 * Set true only once a slide-in has finished or a swap has happened, and false only once a
	 * slide-out has finished or an immediate hide has run.
	 */
	private boolean isKeyboardShown = false;
	private boolean isAnimating = false;
	/**
	 * Field the keypad currently edits; getNeededKeyboard overwrites it on every successful
	 * lookup.
	 */
	private EditText currentSource = null;
	private Animation animationKeyboard;
	private final Handler slideInHandler = new Handler();
	/**
	 * Kept so hideCustomKeyboard can remove a slide-in that is still waiting on slideInHandler.
	 */
	private Runnable pendingSlideIn = null;
	private GestureDetector gestureDetector; 
	/**
	 * When true, a registered field losing focus hides the keypad.
	 */
	private boolean hideWhenSwitchingKeyboard;
	
	private OnCustomKeyboardListener mOnCustomKeyboardListener;
	
	public CustomKeyboardManager(Activity host, int parentViewID, int viewForExtraSpaceId,  boolean hideWhenSwitchingKeyboard) {
		mHostActivity = host;
		// The whole window keeps the system keyboard hidden, so only the custom keypad appears.
		mHostActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// An id of 0 means there is no extra-space view.
		if(viewForExtraSpaceId != 0)
			viewForExtraSpace = mHostActivity.findViewById(viewForExtraSpaceId);
		// The cast requires the parent to be a RelativeLayout, because both keypads are added to
		// it with RelativeLayout parameters.
		parentView = (RelativeLayout) mHostActivity.findViewById(parentViewID);
		
		gestureDetector = new GestureDetector(mHostActivity, new GestureListener());
		
		this.hideWhenSwitchingKeyboard = hideWhenSwitchingKeyboard;
		
	}
	
	/**
	 * Only types 1 and 2 map to a keypad view. Registering more fields of a type reuses that
	 * type's existing view.
	 */
	@TargetApi(11)
	public void registerEditText(EditText txtSource, int keyboardType, boolean hasDot, boolean hasMinus, int numberOfDigits, boolean forceCheckbookNumberFormatting){
		
		// keyboard type 1 uses the first numpad layout
		if(keyboardType == 1 && mCustomNumpadKeyboardViewController == null){
			// Added as GONE so it only appears through showCustomKeyboard.
			mCustomNumpadKeyboardViewController = new CustomNumpadKeyboardViewController(mHostActivity);
			mCustomNumpadKeyboardViewController.setVisibility(View.GONE);
			parentView.addView(mCustomNumpadKeyboardViewController, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		
		// keyboard type 2 uses the second numpad layout
		if(keyboardType == 2 && mCustomNumpadKeyboardViewControllerV2 == null){
			mCustomNumpadKeyboardViewControllerV2 = new CustomNumpadKeyboardViewControllerV2(mHostActivity);
			mCustomNumpadKeyboardViewControllerV2.setVisibility(View.GONE);
			parentView.addView(mCustomNumpadKeyboardViewControllerV2, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		
		final EditText edittext = txtSource;
		// setTextIsSelectable exists only from API 11 on.
		if (Build.VERSION.SDK_INT >= 11) {
			edittext.setTextIsSelectable(false);
		}
		edittext.setOnFocusChangeListener(this);
		edittext.setOnClickListener(this);
		edittext.setOnTouchListener(this);
		// Returning true marks the long press as handled, so the EditText's own long-press
		// handling does not run.
		edittext.setOnLongClickListener(new View.OnLongClickListener() {
	        @Override
	        public boolean onLongClick(View v) {
	            return true; // Consume long click event
	        }
	    });
		
		KeyboardEditTextItem keyboardItem = new KeyboardEditTextItem(edittext, keyboardType, hasMinus, hasDot, numberOfDigits);
		keyboardItem.forceCheckbookNumberFormatting = forceCheckbookNumberFormatting;
		// The tag is the registration record: isTextViewRegisteredForCustomKeyboard and both
		// lookup methods depend on it, and it replaces any tag the field already had.
		txtSource.setTag(keyboardItem);

		int inputType = edittext.getInputType(); // backup the input type
	    // Keeps the existing input type bits and adds only the no-suggestions flag.
	    edittext.setInputType(inputType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); // Add Input type : no suggestions.
	}
	
	public boolean isCustomKeyboardVisible() {
		return isKeyboardShown;
	}
	private void setIsKeyboardShown(boolean _isKeyboardShown){
		isKeyboardShown = _isKeyboardShown;
	}
	
	public boolean isAnimating() {
		return isAnimating;
	}
	
	public boolean isTextViewRegisteredForCustomKeyboard(EditText field){
		return (field.getTag() != null && field.getTag() instanceof KeyboardEditTextItem);
	}
	
	/**
	 * Picks the keypad by the field's type, pushes that field's settings into it, and records the
	 * field as currentSource. It returns null for a null or unregistered field. Example: a type 2
	 * field with hasDot true and numberOfDigits 8 configures the V2 view with a dot key and an
	 * 8-digit limit.
	 */
	private AbstractCustomKeyboard getNeededKeyboard(EditText v){
		AbstractCustomKeyboard keyboard = null;
		if (v != null && v.getTag() != null && v.getTag() instanceof KeyboardEditTextItem) {
			KeyboardEditTextItem keyboardItem = (KeyboardEditTextItem) v.getTag();
			if(keyboardItem != null){
				if(keyboardItem.keyboardType == 1){
					keyboard = mCustomNumpadKeyboardViewController;
				}else if(keyboardItem.keyboardType == 2){
					keyboard = mCustomNumpadKeyboardViewControllerV2;
				}
				keyboard.setSource(v);
				keyboard.customizeKeyboard(keyboardItem.hasDot, keyboardItem.hasMinus);
				keyboard.setNumberOfDigits(keyboardItem.numberOfDigits);
				keyboard.setForceCheckbookNumberFormatting(keyboardItem.forceCheckbookNumberFormatting);
				
				currentSource = v;
			}
		}
		return keyboard;
	}
	
	private KeyboardEditTextItem getNeededKeyboardDetails(EditText v){
		KeyboardEditTextItem keyboardDetails = null;
		if (v != null && v.getTag() != null && v.getTag() instanceof KeyboardEditTextItem) {
			keyboardDetails = (KeyboardEditTextItem) v.getTag();
		}
		return keyboardDetails;
	}
	
	public void showCustomKeyboard( EditText v) {
		if( v!=null){
			 // Dismisses any system keyboard attached to the focused view's window before the
			 // custom one appears.
			 InputMethodManager imm = (InputMethodManager) mHostActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		     imm.showSoftInputFromInputMethod(mHostActivity.getCurrentFocus().getWindowToken(), 0);
		     imm.hideSoftInputFromWindow(mHostActivity.getCurrentFocus().getWindowToken(), 0);
		     
		}
		final AbstractCustomKeyboard keyboardFinal = getNeededKeyboard(v);
		// Making the overlay clickable keeps taps off the keys while the slide runs; this is
		// undone at slide end or in the swap branch.
		keyboardFinal.findViewById(R.id.viewOverlayForAnimation).setClickable(true); //disabling clicks during animation
		
		final KeyboardEditTextItem keyboardDetails = getNeededKeyboardDetails(v);
		
		// Because the shown flag is set only at the end of the slide-in, a second call during the
		// 350 ms delay or the slide also takes this branch and restarts the slide.
		if(!isCustomKeyboardVisible()){
			
			currentSource = v;
			keyboardFinal.setSource(v);
			
			// Stops any slide still running before a new one is loaded.
			if(animationKeyboard != null){
				animationKeyboard.cancel();
			}
			animationKeyboard = AnimationUtils.loadAnimation(mHostActivity, R.anim.slide_in_up);
			animationKeyboard.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					isAnimating = true;
					
					// Settings are applied at the start and again at the end, because the keypad
					// may have been reconfigured for another field in between.
					keyboardFinal.setVisibility(View.VISIBLE);
					
					keyboardFinal.customizeKeyboard(keyboardDetails.hasDot, keyboardDetails.hasMinus);			
					keyboardFinal.setNumberOfDigits(keyboardDetails.numberOfDigits);
					keyboardFinal.setForceCheckbookNumberFormatting(keyboardDetails.forceCheckbookNumberFormatting);
					
					// delayed so the cursor and extra space change once the slide has started
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							v.setCursorVisible(false);
							
							if(viewForExtraSpace != null && viewForExtraSpace instanceof RelativeLayout)
								viewForExtraSpace.setVisibility(View.VISIBLE);
							
							if(mOnCustomKeyboardListener != null)
								mOnCustomKeyboardListener.didBeginEditing(v);
						}
						
					}, 150);
					
					// Places the cursor after the last character.
					v.setSelection(v.getText().toString().length());
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					isAnimating = false;
					// The cursor hidden after 150 ms during the slide becomes visible again here.
					v.setCursorVisible(true);
					setIsKeyboardShown(true);
					keyboardFinal.findViewById(R.id.viewOverlayForAnimation).setClickable(false);
					
					//be 100% the keyboard is properly customized
					keyboardFinal.customizeKeyboard(keyboardDetails.hasDot, keyboardDetails.hasMinus);			
					keyboardFinal.setNumberOfDigits(keyboardDetails.numberOfDigits);
					keyboardFinal.setForceCheckbookNumberFormatting(keyboardDetails.forceCheckbookNumberFormatting);
					
					if(mOnCustomKeyboardListener != null)
						mOnCustomKeyboardListener.didEndEditing(v);
					
					v.requestFocus();
					
				}
			});
			
			
			animationKeyboard.reset();
			
			pendingSlideIn = new Runnable() {
				@Override
				public void run() {
					keyboardFinal.startAnimation(animationKeyboard);
				}
			};
			// Stored in pendingSlideIn so a hide issued during the 350 ms wait can cancel it.
			slideInHandler.postDelayed(pendingSlideIn, 350);
			
		}else{
			
			// The field is cleared before cancel. This makes the slide-out listener's identity
			// check fail, so a cancelled slide-out does not set the keypad to GONE after this
			// swap.
			if(isAnimating && animationKeyboard != null){
				Animation hidingAnimation = animationKeyboard;
				animationKeyboard = null;
				hidingAnimation.cancel();
				isAnimating = false;
			}
			
			keyboardFinal.findViewById(R.id.viewOverlayForAnimation).setClickable(false);
			
			if(viewForExtraSpace != null && viewForExtraSpace instanceof RelativeLayout)
				viewForExtraSpace.setVisibility(View.VISIBLE);
			
			AbstractCustomKeyboard keyboard = getNeededKeyboard(v);
			currentSource = v;
			keyboard.setSource(v);
			// Both views are hidden before the needed one is shown. Switching between a type 1 and
			// a type 2 field therefore leaves only one visible.
			if(mCustomNumpadKeyboardViewController != null){
				mCustomNumpadKeyboardViewController.setVisibility(View.GONE);
			}
			if(mCustomNumpadKeyboardViewControllerV2 != null){
				mCustomNumpadKeyboardViewControllerV2.setVisibility(View.GONE);
			}
			keyboard.setVisibility(View.VISIBLE);
			
			KeyboardEditTextItem keyboardDetails2 = getNeededKeyboardDetails(v);
			//be 100% the keyboard is properly customized
			keyboard.customizeKeyboard(keyboardDetails2.hasDot, keyboardDetails2.hasMinus);			
			keyboard.setNumberOfDigits(keyboardDetails2.numberOfDigits);
			keyboard.setForceCheckbookNumberFormatting(keyboardDetails2.forceCheckbookNumberFormatting);
			
			setIsKeyboardShown(true);
			v.setSelection(v.getText().toString().length());
			v.requestFocus();
			
		}
	}
	
	/**
	 * Hides the keypad of currentSource: animated when it is marked shown, immediate otherwise.
	 */
	public void hideCustomKeyboard() {
		// Prevents a show quickly followed by a hide from sliding the keypad in afterwards.
		if(pendingSlideIn != null){
			slideInHandler.removeCallbacks(pendingSlideIn);
		}
		// Null when there is no current source, in which case neither branch does anything.
		final AbstractCustomKeyboard finalKeyboard = getNeededKeyboard(currentSource);
		if(isCustomKeyboardVisible()){
			if(finalKeyboard != null){
				if(animationKeyboard != null){
					animationKeyboard.cancel();
				}
				animationKeyboard = AnimationUtils.loadAnimation(mHostActivity, R.anim.slide_in_up2);
				animationKeyboard.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						isAnimating = true;
						finalKeyboard.findViewById(R.id.viewOverlayForAnimation).setClickable(true);
						// The holder is also made clickable during the slide-out.
						finalKeyboard.findViewById(R.id.viewKbrdHolder).setClickable(true);
						
						if(viewForExtraSpace != null && viewForExtraSpace instanceof RelativeLayout)
							viewForExtraSpace.setVisibility(View.GONE);
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// Ignores the end of a slide-out that a later show or hide replaced.
						if(animation != animationKeyboard){
							return;
						}
						if(finalKeyboard != null){
							finalKeyboard.setVisibility(View.GONE);
						}
						if(mCustomNumpadKeyboardViewController != null){
							mCustomNumpadKeyboardViewController.setVisibility(View.GONE);
						}
						if(mCustomNumpadKeyboardViewControllerV2 != null){
							mCustomNumpadKeyboardViewControllerV2.setVisibility(View.GONE);
						}
						isAnimating = false;
						
						if(mOnCustomKeyboardListener != null)
							mOnCustomKeyboardListener.didEndEditing(currentSource);
						
						// Until here isCustomKeyboardVisible still reports true, so calls during
						// the slide-out take the shown branches.
						setIsKeyboardShown(false);
					}
				});
				
				
				animationKeyboard.reset();
				finalKeyboard.startAnimation(animationKeyboard);
			}
		}else{
			
			// This branch is also reached while a slide-in is in progress, because the shown flag
			// is still false then.
			if(finalKeyboard != null){
				finalKeyboard.setVisibility(View.GONE);				
				
				if(mOnCustomKeyboardListener != null)
					mOnCustomKeyboardListener.didEndEditing(currentSource);
				
				setIsKeyboardShown(false);
				
				if(viewForExtraSpace != null && viewForExtraSpace instanceof RelativeLayout)
					viewForExtraSpace.setVisibility(View.GONE);
				
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only registered EditTexts get this listener, so the cast holds.
		showCustomKeyboard((EditText) v);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;
		// Touches during any slide are ignored and reported as unconsumed.
		if (!isAnimating() && event.getAction() != MotionEvent.ACTION_CANCEL){
			final EditText edittext = (EditText) v;
			// The input type is set to TYPE_NULL only while the native handler runs, so the tap
			// moves the cursor without opening the system keyboard, and is then restored.
			int inType = edittext.getInputType();       // Backup the input type
			
			if(edittext instanceof UIThemedTextFieldMultisize){
				// For this field type, its single text watcher is removed while the input type
				// changes and added back afterwards.
				UIThemedTextFieldMultisize editTextWithListeners = (UIThemedTextFieldMultisize)edittext;
				TextWatcher listener = editTextWithListeners.getTextChangedListener();
				editTextWithListeners.clearTextChangedListeners();
				
				edittext.setInputType(InputType.TYPE_NULL); // Disable standard keyboard
				
				if(listener != null)
					editTextWithListeners.addTextChangedListener(listener);
			}
			else{
				edittext.setInputType(InputType.TYPE_NULL); // Disable standard keyboard
			}
			
			edittext.onTouchEvent(event);               // Call native handler
			
			edittext.setInputType(inType);              // Restore input type
			
			// The result comes from the gesture detector, whose listener returns false for down
			// and double-tap events.
			result = gestureDetector.onTouchEvent(event);
		}
		
		return result;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Gaining focus always shows the keypad; losing it hides the keypad only when
		// hideWhenSwitchingKeyboard is set.
		if (hasFocus) {
			showCustomKeyboard((EditText) v);
		} else if (hideWhenSwitchingKeyboard) {
			hideCustomKeyboard();
		}
	}
	
	
	public void setOnCustomKeyboardListener(OnCustomKeyboardListener listener){
		mOnCustomKeyboardListener = listener;
	}
	
	/**
	 * Acts on the keypad of currentSource and refreshes that keypad's settings first through
	 * getNeededKeyboard.
	 */
	public void forceDeleteLastCharacter(){
		AbstractCustomKeyboard keyboard = getNeededKeyboard(currentSource);
		keyboard.forceDeleteLastCharacter();
	}
	
	
	/**
	 * Per-field settings stored as the field's tag by registerEditText and read back on every
	 * show.
	 */
	public class KeyboardEditTextItem {
		public EditText keyboardSource;
		public int keyboardType;
		public boolean hasMinus, hasDot;
		public int numberOfDigits;
		public Object tag;
		public boolean forceCheckbookNumberFormatting = false;
		
		public KeyboardEditTextItem(EditText keyboardSource, int keyboardType, boolean hasMinus, boolean hasDot, int numberOfDigits) {
			this.keyboardSource = keyboardSource;
			this.keyboardType = keyboardType;
			this.hasMinus = hasMinus;
			this.hasDot = hasDot;
			this.numberOfDigits = numberOfDigits;
		}
		@Override
		public String toString() {
			String item = "";
			item += "keyboardType: " +keyboardType+ "; ";
			item += "hasMinus: " +hasMinus+ "; ";
			item += "hasDot: " +hasDot+ "; ";
			item += "numberOfDigits: " +numberOfDigits;
			
			return item;
		}
	}
	
	/**
	 * Callbacks for a caller to learn when a registered field starts or stops using the keypad.
	 */
	public interface OnCustomKeyboardListener{
		public void didBeginEditing(EditText input);
		public void didEndEditing(EditText input);
	}
	
	/**
	 * Overrides only down, double-tap and double-tap event, each returning false.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		
		
		@Override
		public boolean onDown(MotionEvent e) { return false; }
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			
			return false;
		}
		
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}
		
	}
	
}
