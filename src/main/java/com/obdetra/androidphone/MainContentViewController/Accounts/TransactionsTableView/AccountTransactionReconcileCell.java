/*
 * A table row holding a reconcile bar with an options button. The inner parentView starts at full
 * height when the application is in reconcile mode. Otherwise it is collapsed to 1 pixel and
 * invisible. toggleCellSize animates the bar between 44 dp and collapsed over 250 ms. It uses
 * isMaximized to choose the direction and isAnimating to ignore toggles while an animation runs.
 * Tapping the options image is forwarded to the optional listener.
 */
package com.obdetra.androidphone.MainContentViewController.Accounts.TransactionsTableView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.R;

public class AccountTransactionReconcileCell extends RelativeLayout {

	
	private OnReconcileCelOptionsListener mOnReconcileCelOptionsListener;
	private RelativeLayout parentView;
	
	/**
	 * Changes only when an animation ends, so during an animation isMaximized still reports the
	 * old size.
	 */
	private boolean isMaximized = false;
	private boolean isAnimating = false;

	public AccountTransactionReconcileCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}
	
	public AccountTransactionReconcileCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}
	
	public AccountTransactionReconcileCell(Context context) {
		super(context);
		commonInit();
	}

	private void commonInit() {
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.cell_reconcile_bar, null);
		addView(v);
		
		// Searched from this layout after addView, so the result is the parentView inside the
		// inflated reconcile bar.
		parentView = (RelativeLayout) findViewById(R.id.parentView);
		
		ImageView showOptions = (ImageView) v.findViewById(R.id.showOptions);
		showOptions.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mOnReconcileCelOptionsListener != null) {
					mOnReconcileCelOptionsListener.tapShowReconcileOptions();
				}
			}
		});
		
		AppDelegate appDelegate = (AppDelegate)getContext().getApplicationContext();
		if (appDelegate.isInReconcileMode()) {
			isMaximized = true;
		} else {

			// Collapses to 1 pixel rather than 0, which is the same height minimizeCell ends at.
			parentView.getLayoutParams().height = 1;
			parentView.requestLayout();
			parentView.setVisibility(View.INVISIBLE);
			isMaximized = false;
		}
		
		if (!isInEditMode()) {//Check for layout editor preview
			GraphicsHelper.applyCustomFont(getContext(), this);
		}
	}
	
	
	public void setOnReconcileCelOptionsListener(
	OnReconcileCelOptionsListener mOnReconcileCelOptionsListener) {
		this.mOnReconcileCelOptionsListener = mOnReconcileCelOptionsListener;
	}
	
	
	public boolean isMaximized() {
		return isMaximized;
	}
	
	public void toggleCellSize() {
		if (!isAnimating) {
			if (isMaximized()) {
				minimizeCell();
			}
			else {
				maximizeCell();
			}
		}
	}
	
	private void minimizeCell() {
		GraphicsHelper g = new GraphicsHelper();
		
		// Shrinks from 44 dp converted to pixels down to 1 pixel. For example, at density 2 it
		// goes from 88 px to 1 px.
		Animation a = g.new ExpandHeightAnimation(parentView, (int)GraphicsHelper.pxFromDp(getContext(), 44), 1, 250);
		a.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// Makes the bar visible while it shrinks so the motion is drawn. onAnimationEnd
				// hides it again.
				parentView.setVisibility(View.VISIBLE);
				isAnimating = true;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				isAnimating = false;
				isMaximized = false;
				parentView.setVisibility(View.INVISIBLE);
			}
		});
		parentView.startAnimation(a);
	}
	
	private void maximizeCell() {
		GraphicsHelper g = new GraphicsHelper();
		
		// Grows from 0 to 44 dp. The bar stays visible after the animation ends.
		Animation a = g.new ExpandHeightAnimation(parentView, 0, (int)GraphicsHelper.pxFromDp(getContext(), 44), 250);
		a.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				parentView.setVisibility(View.VISIBLE);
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

	
	
	/* 
	 * LISTENER methods
	 */
	public interface OnReconcileCelOptionsListener {

		public abstract void tapShowReconcileOptions();

	}

}
