/*
 * Shows the expense or income category tree as a stack of CategoriesTableViewController views
 * inside categoriesTableFrameView, with one controller per level of depth. Tapping the accessory
 * of a category that has children pushes a deeper level with a slide animation. Back pops one
 * level, and the activity only closes when a single level remains. Switching the type tab clears
 * the stack and pushes a new top-level controller. The edit-list button toggles editing on the
 * visible controller, and the new and edit buttons open CategoryCreateSettingsActivity with Bundle
 * extras.
 */
package com.obdetra.androidphone.AppSettings.Categories;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.ButtonWithPressedStateShadow;
import com.obdetra.androidphone.CustomObjects.ProtectedActivity;
import com.obdetra.androidphone.ObjectTables.HelpPopovers.CategoriesHelpViewController;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the controller listener so each pushed table can report accessory taps back here,
 * which drives the drill-down.
 */
public class CategoriesRearrangeSettingsActivity extends ProtectedActivity
		implements View.OnClickListener,
		CategoriesTableViewController.CategoriesTableViewControllerListener {

		
	private Button tapHelp;
	private ButtonWithPressedStateShadow btnNewCategory;
	private ButtonWithPressedStateShadow categoriesEditButton;
	private ButtonWithPressedStateShadow categoriesEditListButton;
	private Button categoriesExpensesButton;
	private Button categoriesIncomesButton;
	private RelativeLayout categoriesTableFrameView;

	/**
	 * The last element is the visible level, and index 0 is the top level, whose root category is
	 * null. Every controller in the stack has also been added to categoriesTableFrameView.
	 */
	private List<CategoriesTableViewController> categoriesTableViewControllersStack = 
			new ArrayList<CategoriesTableViewController>();
	/**
	 * Starts at -1 so that the first setCategoryType(ID_CATEGORY_EXPENSE) call in onCreate counts
	 * as a change and builds the initial stack.
	 */
	private int categoryType = -1;

	
	/**
	 * Each value is passed to the controllers as their category type mask, and to the create
	 * screen as the "categoryType" extra.
	 */
	private static final int ID_CATEGORY_EXPENSE = 1;
	private static final int ID_CATEGORY_INCOME = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		screenName = "Categories";
		
		// The window feature must be requested before the content view is set, so this runs ahead
		// of super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_categories_rearrange_settings_activity);
		
		//buttons
		
		//top help
		tapHelp = (Button) findViewById(R.id.tapHelp);
		tapHelp.setOnClickListener(this);
				
		//categories type buttons
		categoriesExpensesButton = (Button) findViewById(R.id.categoriesExpensesButton);
		categoriesExpensesButton.setOnClickListener(this);
		
		categoriesIncomesButton = (Button) findViewById(R.id.categoriesIncomesButton);
		categoriesIncomesButton.setOnClickListener(this);
		
		Typeface font = Typeface.SANS_SERIF;
		
		//main actions buttons
		btnNewCategory = (ButtonWithPressedStateShadow) findViewById(R.id.btnNewCategory);
		btnNewCategory.setOnClickListener(this);
		btnNewCategory.setTypeface(font);
		
		categoriesEditButton = (ButtonWithPressedStateShadow) findViewById(R.id.categoriesEditButton);
		categoriesEditButton.setOnClickListener(this);
		// Disabled only briefly: the setCategoryType call below pushes the first controller, which
		// enables the button again.
		categoriesEditButton.setEnabled(false);
		categoriesEditButton.setTypeface(font);
		
		categoriesEditListButton = (ButtonWithPressedStateShadow) findViewById(R.id.categoriesEditListButton);
		categoriesEditListButton.setOnClickListener(this);
		categoriesEditListButton.setTypeface(font);
		
		// Must be looked up before setCategoryType runs, because pushing a controller adds its
		// view to this frame.
		categoriesTableFrameView = (RelativeLayout) findViewById(R.id.categoriesTableFrameView);
		
		
		//setup top bar button group
		setCategoryType(ID_CATEGORY_EXPENSE);
		// Highlighting is kept separate from setCategoryType, matching how onClick pairs the two
		// calls.
		highlightTopBarButton(categoriesExpensesButton);
		
	}
	
	
	
	/*
	 * 
	 * CategoriesTableViewController
	 */
	
	private void setCategoryType(int type) {		
				
		// Tapping the tab that is already active does nothing, so the current drill-down level and
		// its editing state are kept.
		if(categoryType != type)
		{
			// Stored before the push below so that the new top-level controller is created with
			// the new type mask.
			categoryType = type;
			
			//update controller at the top of the stack
			if(categoriesTableViewControllersStack.size() > 0)
			{
				CategoriesTableViewController ctrl = categoriesTableViewControllersStack.get(categoriesTableViewControllersStack.size() - 1);		
				ctrl.setCategoryTypeMask(categoryType);
			}
			
					
			//remove all controllers from the stack
			popAllCategoriesTableViewControllers();
			
			//push first ctrl
			pushCategoriesTableViewControllerForCategory(null);
		}
	}
	

	/**
	 * Unwinds the stack from top to bottom with no animation, detaching each view and
	 * unregistering it from ObdeTraManager. The stack ends empty.
	 */
	private void popAllCategoriesTableViewControllers() {
		while (categoriesTableViewControllersStack.size() > 0) {
			CategoriesTableViewController ctrl = categoriesTableViewControllersStack.get(categoriesTableViewControllersStack.size() - 1);
			categoriesTableFrameView.removeView(ctrl);
			ObdeTraManager.removeObserver(ctrl);
			// Each removal shrinks the list, so the loop stops once the stack is empty.
			categoriesTableViewControllersStack.remove(ctrl);
		}
	}

	
	/**
	 * A null category means the top level of the current type. For example, stack [top] plus a tap
	 * on a category with children gives push(category), so the stack becomes [top, category].
	 */
	private void pushCategoriesTableViewControllerForCategory(Category category) {
			
		//create new controller
		final CategoriesTableViewController categoriesController = new CategoriesTableViewController(this);
		categoriesController.setCategoryTypeMask(categoryType);
		categoriesController.setRootCategory(category);
		categoriesController.setCategoriesTableViewControllerListener(this);
		
		//change button text
		categoriesEditListButton.setText(R.string.LBL_EDIT_LIST);
		
		//enable edit button
		categoriesEditButton.setEnabled(true);
		// A new level always starts out of editing mode, so the label and buttons are reset to
		// their non-editing state.
		btnNewCategory.setEnabled(true);
        
		
		//hide visible controller
		if (categoriesTableViewControllersStack.size() > 0) {
			// The covered controller slides out to the left but stays in both the stack and the
			// frame so it can be revealed again on pop.
			final CategoriesTableViewController prevConroller = categoriesTableViewControllersStack
					.get(categoriesTableViewControllersStack.size() - 1);
			
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right_2_left_out);
			animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					 RelativeLayout.LayoutParams l2 = new RelativeLayout.LayoutParams(0, 0);
				     // Shrinking the view to 0x0 hides it while keeping it attached; the pop path
				     // restores MATCH_PARENT params.
				     prevConroller.setLayoutParams(l2);
				}
			});
			prevConroller.startAnimation(animation);
		}

		// add new controller to the stack
		categoriesTableViewControllersStack.add(categoriesController);

		// add new controller as subview and make full screen
	
		RelativeLayout.LayoutParams l1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Added after the existing children, so it draws above the covered levels.
		categoriesTableFrameView.addView(categoriesController, l1);
		 
		 // The first controller (stack size 1) appears with no animation; only deeper levels slide
		 // in from the right.
		 if (categoriesTableViewControllersStack.size() > 1) {
		        //animate slide in
		 			final Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right_2_left_in);
		 			animation.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							RelativeLayout.LayoutParams l1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
						    // Reapplies full-size params when the slide starts.
						    categoriesController.setLayoutParams(l1);		
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {}
						
						@Override
						public void onAnimationEnd(Animation animation) {}
					});			
		 			categoriesController.startAnimation(animation);
		    }
	}
	
	
	/**
	 * With more than one level, the top controller leaves the stack at once, but its view is only
	 * removed after it slides out, and the parent slides back in at full size. Afterwards, the
	 * buttons follow the new top's editing state and its table is reloaded.
	 */
	private void popCategoriesTableViewCntroller()
	{
		
		//remove controller from top of the stack and front layer
		
		if ( categoriesTableViewControllersStack.size() > 1)
		{
			final CategoriesTableViewController curConroller = categoriesTableViewControllersStack.get(categoriesTableViewControllersStack.size()-1);
			
			// Removed before animating so the lookup below finds the parent as the new top.
			categoriesTableViewControllersStack.remove(curConroller);
			
			//animate slide out
				final Animation animationOut = AnimationUtils.loadAnimation(this, R.anim.anim_slide_in_left_2_right_out);
				animationOut.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// Unregistering and removing are delayed to the end of the animation so
						// the slide-out stays visible.
						ObdeTraManager.removeObserver(curConroller);
						categoriesTableFrameView.removeView(curConroller);
					}
				});
				
			curConroller.startAnimation(animationOut);
			
			//enable controller at top of the stack
			
			final CategoriesTableViewController prevConroller = categoriesTableViewControllersStack.get(categoriesTableViewControllersStack.size()-1);
			
			//animate in
				final Animation animationIn = AnimationUtils.loadAnimation(this, R.anim.anim_slide_in_left_2_right_in);
				animationIn.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						//set layout params fullscreen
						RelativeLayout.LayoutParams l2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
						// Undoes the 0x0 params that were set when this level was covered by a
						// push.
						prevConroller.setLayoutParams(l2);
						prevConroller.setVisibility(View.VISIBLE);
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {}
				});
				prevConroller.startAnimation(animationIn);
				
		} 
		else 
		{
			//remove controller from top of the list
			final CategoriesTableViewController curController = categoriesTableViewControllersStack.get(0);
			
			// With a single level there is no parent to reveal, so the controller is removed at
			// once with no animation.
			categoriesTableFrameView.removeView(curController);
			ObdeTraManager.removeObserver(curController);
			categoriesTableViewControllersStack.remove(curController);
		}
		
		//update UI
		
				
		//change button text
		final CategoriesTableViewController curConroller = categoriesTableViewControllersStack.get(categoriesTableViewControllersStack.size()-1);
		// The revealed level keeps its own editing flag. If it is editing, the label reads
		// LBL_DONE_EDITING and the new and edit buttons are disabled.
		boolean isEditing = curConroller.isEditing();
		
		if(!isEditing)
			categoriesEditListButton.setText(R.string.LBL_EDIT_LIST);
		else
			categoriesEditListButton.setText(R.string.LBL_DONE_EDITING);
		
		
		//enable edit button
		categoriesEditButton.setEnabled(!isEditing);
		btnNewCategory.setEnabled(!isEditing);
		
		//reload data in new controller to reflect potential changes
		curConroller.reloadTableData();
	}
	
	
	/*
	 * 
	 * Actions
	 * 
	 * */

	
	@Override
	public void onClick(View v) {
		// Dispatches by comparing view identity against the six buttons wired in onCreate.
		if(v == tapHelp)
		{
			Intent intent = new Intent(this, CategoriesHelpViewController.class);		
			startActivity(intent);
		}
		else if(v == btnNewCategory)
		{
			tapCreateCategory();
		} 
		else if(v == categoriesEditButton)
		{
			tapEditCategory();
		}
		else if(v == categoriesEditListButton)
		{
			tapRearangeCategories();
		}
		else if(v == categoriesExpensesButton)
		{
			// setCategoryType only rebuilds the stack when the type changes, but the highlight
			// always runs.
			setCategoryType(ID_CATEGORY_EXPENSE);
			highlightTopBarButton(categoriesExpensesButton);
		}
		else if(v == categoriesIncomesButton)
		{
			setCategoryType(ID_CATEGORY_INCOME);
			highlightTopBarButton(categoriesIncomesButton);
		}
		
		
	}
	
	/**
	 * Styles the two tabs as a segmented control: the chosen one gets the active background and
	 * the white_grey85 colours, and the other gets the inverse. Any other button changes neither.
	 */
	private void highlightTopBarButton(Button button)
	{
		if(button == categoriesExpensesButton)
		{
			categoriesExpensesButton.setBackgroundResource(R.drawable.bgd_sgm_wide_left_active);
			categoriesIncomesButton.setBackgroundResource(R.drawable.bgd_sgm_wide_right_inactive);
			
			categoriesExpensesButton.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_white_grey85));
			categoriesIncomesButton.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_grey85_white));
		}
		else if(button == categoriesIncomesButton)
		{
			categoriesExpensesButton.setBackgroundResource(R.drawable.bgd_sgm_wide_left_inactive);
			categoriesIncomesButton.setBackgroundResource(R.drawable.bgd_sgm_wide_right_active);
			
			categoriesExpensesButton.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_grey85_white));
			categoriesIncomesButton.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_white_grey85));
			
		}
	}

	/**
	 * Reads the top of the stack, so it needs at least one controller to be present.
	 */
	private Category getRootCategoryFromCurrentTableView() {
		final CategoriesTableViewController currentCategoriesTableController = categoriesTableViewControllersStack.get(categoriesTableViewControllersStack.size()-1);
		return currentCategoriesTableController.getRootCategory();
	}
	
	private Category getSelectedCategoryFromCurrentTableView() {
		final CategoriesTableViewController currentCategoriesTableController = categoriesTableViewControllersStack.get(categoriesTableViewControllersStack.size()-1);
		return currentCategoriesTableController.getSelectedCategory();
	}
	
	/**
	 * The new category goes under the level being viewed: the top controller's root category (null
	 * at the top level) is sent as "categoryToEdit" with isEditMode false. Any type other than
	 * ID_CATEGORY_EXPENSE gets the income title.
	 */
	private void tapCreateCategory() {
		Category currentCategory = getRootCategoryFromCurrentTableView();

		Bundle b = new Bundle();
		b.putBoolean("isEditMode", false);
		b.putSerializable("categoryToEdit", currentCategory);
		b.putInt("categoryType", categoryType); 
		if (categoryType == ID_CATEGORY_EXPENSE) {
			b.putInt("lblTitle", R.string.SETTINGS_TITLE_NEW_EXPENSE_CATEGORY);
		} else {
			b.putInt("lblTitle", R.string.SETTINGS_TITLE_NEW_INCOME_CATEGORY);
		}
		Intent intent = new Intent(this, CategoryCreateSettingsActivity.class);
		intent.putExtras(b);
		startActivity(intent);
	}

	/**
	 * Opens the same create screen in edit mode for the selected row; unlike create, it sends no
	 * "categoryType" extra.
	 */
	private void tapEditCategory() {
		
		// get selected category from top controller on the stack
		
		final Category category = getSelectedCategoryFromCurrentTableView();
		
		if (category != null) {
			final Bundle b = new Bundle();
			b.putBoolean("isEditMode", true);
			b.putSerializable("categoryToEdit", category);

			b.putInt("lblTitle", R.string.BTN_EDIT);
			
			final Intent intent = new Intent(this, CategoryCreateSettingsActivity.class);
			intent.putExtras(b);
			startActivity(intent);
		} else {

			// With no row selected, an alert is shown instead of the editor.
			new AlertDialog.Builder(this).setMessage(R.string.ALERT_SELECT_CATEGORY_TO_EDIT).setPositiveButton(R.string.BTN_DISMISS, null).show();
		}
	}
	
	/**
	 * Toggles editing on the visible controller. For example, if it is not editing:
	 * setEditing(true), the label becomes LBL_DONE_EDITING, and both buttons get
	 * setEnabled(false).
	 */
	private void tapRearangeCategories()
	{
		final CategoriesTableViewController catController = categoriesTableViewControllersStack.get(categoriesTableViewControllersStack.size()-1);
		boolean isInEditState = catController.isEditing();
		catController.setEditing(!isInEditState);
		if(isInEditState)
			categoriesEditListButton.setText(R.string.LBL_EDIT_LIST);
		else
			categoriesEditListButton.setText(R.string.LBL_DONE_EDITING);
		
		//reload data to make changes show up
		catController.reloadTableData();
		
		//enable / disable main action buttons
		categoriesEditButton.setEnabled(isInEditState);
		btnNewCategory.setEnabled(isInEditState);
	}
	
	/*
	 * 
	 * CategoriesTableViewControllerListener
	 */

	@Override
	public void onDidSelectCategory(Category category) {
	
	}
	
	/**
	 * Only categories with at least one child open a new level; taps on leaf categories are
	 * ignored.
	 */
	@Override
	public void onAccessoryButtonTappedForCategory(Category category) {	
		if(category.getNumberOfChildCategories() > 0)
		{
			pushCategoriesTableViewControllerForCategory(category);
		}
	}
	
	/**
	 * Back pops one level while more than one exists. The activity itself only closes at the top
	 * level, and only when passwordScreenVisible is false.
	 */
	@Override
	public void onBackPressed() {
		if(!passwordScreenVisible && canBePoped())
			super.onBackPressed();
	}
	
	/**
	 * When it returns false, it has already popped a level as a side effect.
	 */
	private boolean canBePoped()
	{
		boolean result = true;
		if(categoriesTableViewControllersStack.size() > 1)
		{
			tapBackToParentCategory();
			result = false;
		}			
		return result;
	}


	private void tapBackToParentCategory() {		
		popCategoriesTableViewCntroller();
	}
	
	
	//clean up observers
	@Override
	public void onDestroy() {
		// Unregisters the controllers still on the stack; popped ones were unregistered as they
		// left it.
		for (int i = 0; i < categoriesTableViewControllersStack.size(); i++) {
			ObdeTraManager.removeObserver(categoriesTableViewControllersStack.get(i));		
		}
		ObdeTraManager.removeObserver(this);
		super.onDestroy();
	}
	
	
	
}
