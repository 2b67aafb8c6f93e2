/*
 * A search bar cell that switches between an idle state and an editing state with a cancel button
 * and soft keyboard. A touch on the field starts editing: the cancel button fades in, the field
 * background narrows to make room and the keyboard is shown. Enter, the cancel button or Back end
 * editing by reversing the animation and hiding the keyboard. Three flags, keyboardIsVisible,
 * isAnimating and searchHasFocus, carry state between these paths, and a listener hears of text
 * changes, keyboard show and hide, and each time the area below the bar should be reloaded.
 */
package com.obdetra.androidphone.ObjectTables;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.R;

public class TransactionsSearchViewCell extends RelativeLayout implements TextWatcher, View.OnClickListener, View.OnTouchListener {
	
	/**
	 * Optional; every callback site checks it for null, so the cell works without a listener.
	 */
	private OnTransactionsSearchViewCellListener mOnTransactionsSearchViewCellListener;

	private Button btnCancel;
	private EditText txtSearch;
	private View imgBackgroundTxtSearch;
	
	private RelativeLayout parentView;
	
	/**
	 * Set true as soon as editing starts and false only when the closing animation ends; it
	 * decides whether a touch starts editing and whether Enter, Back or cancel close it.
	 */
	private boolean keyboardIsVisible = false;
	/**
	 * True from a width animation's start to its end; while set, closing is refused so that two
	 * width animations do not overlap.
	 */
	private boolean isAnimating = false;
	private boolean searchHasFocus = false;
	
	
	/**
	 * needsReloadBarBelowIt fires when editing starts and when it ends, keyboardWillAppear when
	 * the opening width animation starts, and keyboardDidDisappear when the closing one ends.
	 */
	public static interface OnTransactionsSearchViewCellListener{
		public abstract void needsReloadBarBelowIt(TransactionsSearchViewCell transactionsSearchViewCell);
		public abstract void txtSearch_TextChanged(TransactionsSearchViewCell transactionsSearchViewCell, String searchString);
		public abstract void keyboardWillAppear(TransactionsSearchViewCell transactionsSearchViewCell);
		public abstract void keyboardDidDisappear(TransactionsSearchViewCell transactionsSearchViewCell);
	}
	
	
	/**
	 * The AttributeSet constructors skip inflation, so only the ViewGroup constructor yields a
	 * cell with its child views set.
	 */
	public TransactionsSearchViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TransactionsSearchViewCell(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public TransactionsSearchViewCell(Context context, ViewGroup parentForCell) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating against parentForCell with attachToRoot false gives mainView layout params
        // from that parent without adding it there; it is then added to this cell instead.
        View mainView = inflater.inflate(R.layout.cell_search, parentForCell, false);
        addView(mainView);
         
         btnCancel = (Button)mainView.findViewById(R.id.btnCancel);
         // The cancel button starts hidden and unclickable; both are switched on when the opening
         // animation starts and off when the closing one ends.
         btnCancel.setVisibility(View.INVISIBLE);
         btnCancel.setOnClickListener(this);
         btnCancel.setClickable(false);
         
         parentView = (RelativeLayout)mainView.findViewById(R.id.parentView);
         
         imgBackgroundTxtSearch = TransactionsSearchViewCell.this.findViewById(R.id.imgBackgroundTxtSearch);
		 txtSearch = (EditText) mainView.findViewById(R.id.txtSearch);
		 // keyboardIsVisible is false at this point, so the cursor starts hidden.
		 txtSearch.setCursorVisible(keyboardIsVisible);
		 txtSearch.setFocusable(true);
		 txtSearch.setOnTouchListener(this);
         txtSearch.setOnKeyListener(new OnKeyListener() {
 			@Override
 			public boolean onKey(View v, int keyCode, KeyEvent event) {
 				// Enter closes the search only while editing; returning false still lets the
 				// EditText receive the key.
 				if (keyboardIsVisible) {
 					if (((event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
 						txtSearchCloseKeyboard();
 					}
 				}
 				return false;
 			}
 		});
		 txtSearch.addTextChangedListener(this);
		 
		 if(!isInEditMode()) {
			 GraphicsHelper.applyCustomFont(getContext(), this);
		}
	}
	
	public void setOnTransactionsSearchViewCellListener(OnTransactionsSearchViewCellListener onTransactionsSearchViewCellListener){
		this.mOnTransactionsSearchViewCellListener = onTransactionsSearchViewCellListener;
	}
	
	public void setBackground(boolean showSelectAll){
		// True gives a flat grey background, false the title bar drawable.
		if (showSelectAll) {
			parentView.setBackgroundColor(getResources().getColor(R.color.color_grey246));
        } else {
        	parentView.setBackgroundResource(R.drawable.form_interface_titlebar_bgrd_01);
        }
	}
	
    public void setSearchString(String searchString){
    	txtSearch.setText(searchString);
    }
    
    public void setSearchFocus(){
    	txtSearch.requestFocus();
    }
    
    public boolean searchHasFocus(){
    	return searchHasFocus;
    }
    
	@Override
	public void afterTextChanged(Editable s) {
		// Fires on every edit, including the empty text set when cancel or Back closes the search,
		// so the listener also receives the cleared query.
		if(mOnTransactionsSearchViewCellListener != null) {
			mOnTransactionsSearchViewCellListener.txtSearch_TextChanged(this, s.toString());
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		 // The first touch begins editing and later touches only ask for the keyboard again;
		 // returning true consumes the event, so the EditText's own touch handling does not run.
		 if (!keyboardIsVisible) {
			 txtSearchStartedEditing();
		 } else {
			 startSoftKeyboard();
		 }
		return true;
	}
	
	private void txtSearchStartedEditing(){
		searchHasFocus = true;
		
		keyboardIsVisible = true;
		
		txtSearch.setCursorVisible(keyboardIsVisible);
		
		Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnimation.setStartOffset(100);
		fadeInAnimation.setDuration(250);
		fadeInAnimation.setFillAfter(true);
		btnCancel.startAnimation(fadeInAnimation);
		int width = imgBackgroundTxtSearch.getMeasuredWidth();
		// The field narrows by 6dp plus the cancel button's width; at density 2 with a 300px field
		// and an 80px button, 300 - 12 - 80 gives 208px.
		int widthFinal = imgBackgroundTxtSearch.getMeasuredWidth() - (int) GraphicsHelper.pxFromDp(getContext(),6) - btnCancel.getMeasuredWidth();
    	
    	GraphicsHelper graphicsHelper = new GraphicsHelper();
		Animation expandAnimation = graphicsHelper.new ExpandWidthAnimation(imgBackgroundTxtSearch, width, widthFinal, 250);
		expandAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				btnCancel.setVisibility(View.VISIBLE);
				btnCancel.setClickable(true);
				
				isAnimating = true;
				
				if(mOnTransactionsSearchViewCellListener != null){
					mOnTransactionsSearchViewCellListener.keyboardWillAppear(TransactionsSearchViewCell.this);
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				isAnimating = false;
				
				keyboardIsVisible = true;
			}
		});
		imgBackgroundTxtSearch.startAnimation(expandAnimation);
			
		// The keyboard is requested at once, without waiting for the 250 ms width animation.
		startSoftKeyboard();
		
		if(mOnTransactionsSearchViewCellListener != null){
			mOnTransactionsSearchViewCellListener.needsReloadBarBelowIt(this);
		}
	}

	public void startSoftKeyboard() {
		// The window cast requires the cell's Context to be an Activity; ADJUST_RESIZE lets the
		// window shrink to sit above the keyboard.
		txtSearch.requestFocus();
		txtSearch.requestFocusFromTouch();
		((Activity) getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(txtSearch, 0);
	}
	
	
	@Override
	public void onClick(View v) {
		if (v == btnCancel){
			if (keyboardIsVisible){
				// Clearing the text triggers afterTextChanged with an empty string before closing
				// begins.
				txtSearch.setText("");
				
				txtSearchCloseKeyboard();
			}
		}
	}
	
	@Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (getContext() != null) {
            // Intercept event before the Edittext so we can catch a back press
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            	// Back closes the search only while editing; otherwise the key goes on through
            	// normal dispatch.
            	if (keyboardIsVisible){
            		
            		searchHasFocus = false;
            		
            		txtSearch.setText("");
            		
            		txtSearchCloseKeyboard();
            		
                    // return true cancels the event
                    return true;
            	}
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }
	
	public boolean isKeyboardVisible(){
		return keyboardIsVisible;
	}
	
	public void setIsKeyboardVisible(boolean isKeyboardVisible){
		this.keyboardIsVisible = isKeyboardVisible;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void txtSearchCloseKeyboard(){
		// A close requested during either width animation is dropped, leaving keyboardIsVisible
		// unchanged.
		if (isAnimating)
			return;
		
		searchHasFocus = false;
		
		Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setDuration(150);
		fadeOutAnimation.setFillAfter(true);
		btnCancel.startAnimation(fadeOutAnimation);
    	
    	GraphicsHelper graphicsHelper = new GraphicsHelper();

    	int width = imgBackgroundTxtSearch.getMeasuredWidth();
    	// The reverse of the opening step: the width grows back by the same 6dp plus the button
    	// width.
    	int widthFinal = imgBackgroundTxtSearch.getMeasuredWidth() + (int) GraphicsHelper.pxFromDp(getContext(),6) + btnCancel.getMeasuredWidth();
    	
		Animation expandAnimation = graphicsHelper.new ExpandWidthAnimation(imgBackgroundTxtSearch, width, widthFinal, 250);
		expandAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				isAnimating = true;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Hiding the button and clearing the flags wait for the animation to end, so
				// keyboardIsVisible stays true while the field widens.
				btnCancel.setVisibility(View.INVISIBLE);
				btnCancel.setClickable(false);
				
				isAnimating = false;
				keyboardIsVisible = false;
				
				txtSearch.setCursorVisible(keyboardIsVisible);
				
				if(mOnTransactionsSearchViewCellListener != null){
					mOnTransactionsSearchViewCellListener.keyboardDidDisappear(TransactionsSearchViewCell.this);
				}
			}
		});
		
		imgBackgroundTxtSearch.startAnimation(expandAnimation);
			
			
		// ADJUST_NOTHING is used only from Honeycomb on and older versions fall back to
		// STATE_UNSPECIFIED; TargetApi marks the use of the newer constant as intended.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			((Activity) getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		} else {
			((Activity) getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
		}
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
	    
	    if(mOnTransactionsSearchViewCellListener != null){
			mOnTransactionsSearchViewCellListener.needsReloadBarBelowIt(this);
		}
	}
	
	public void recomputeSearchCellSize(){
		// The target width is the cell width less 24dp, and while editing a further 6dp plus the
		// cancel button; at density 2 in a 400px cell with an 80px button that is 352px idle or
		// 260px editing.
		int width = getMeasuredWidth() - (int) GraphicsHelper.pxFromDp(getContext(),24);
		
		if (isKeyboardVisible()) {
			width = width - (int) GraphicsHelper.pxFromDp(getContext(),6) - btnCancel.getMeasuredWidth();
		}
		
		imgBackgroundTxtSearch.getLayoutParams().width = width;
		imgBackgroundTxtSearch.requestLayout();
		
		//because the layout takes time, resize again after a delay
		postDelayed(new Runnable() {
			@Override
			public void run() {
				// The same sum is taken again from the measurements current 500 ms later, which
				// follow the layout pass requested above.
				int width = getMeasuredWidth() - (int) GraphicsHelper.pxFromDp(getContext(),24);
				
				if (isKeyboardVisible()) {
					width = width - (int) GraphicsHelper.pxFromDp(getContext(),6) - btnCancel.getMeasuredWidth();
				}
				
				imgBackgroundTxtSearch.getLayoutParams().width = width;
				imgBackgroundTxtSearch.requestLayout();
			}
		}, 500);
	}
	
	public EditText getTxtSearch(){
		// Hands out the field itself, so callers can change its text or focus without going
		// through the flags kept here.
		return txtSearch;
	}
}
