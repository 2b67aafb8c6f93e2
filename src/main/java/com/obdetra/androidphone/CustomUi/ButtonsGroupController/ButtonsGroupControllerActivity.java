/*
 * A modal screen that hosts a ButtonsGroupController set up from intent extras ("titles",
 * "values", "selectedValue", "lblTitle") and hands the tapped choice back to the caller. A tap on
 * a value row sets RESULT_OK with the extras "selectedValue" and "indexPath", then closes. The
 * cancel row and couldNotReturnData close the screen without setting a result.
 */
package com.obdetra.androidphone.CustomUi.ButtonsGroupController;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.ModalActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Utils.Log;

public class ButtonsGroupControllerActivity extends ModalActivity implements ButtonsGroupController.OnButtonsGroupControllerListener {
	
	public static final int ACTIVITY_RESULT_BUTTONS_GROUP = 561;
	private ButtonsGroupController buttonsGroupController;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_modal_template);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Done is hidden because tapping a row both chooses and closes.
		findViewById(R.id.btnDone).setVisibility(View.INVISIBLE);
		TextView lblTitle = (TextView) findViewById(R.id.lblTitle);
		// This is the default title, and the "lblTitle" extra replaces it.
		lblTitle.setText(R.string.LBL_BUDGET_PANEL_MODES);
		
		buttonsGroupController = new ButtonsGroupController(this);
		buttonsGroupController.setOnButtonsGroupControllerListener(this);
		
		RelativeLayout viewContent = (RelativeLayout) findViewById(R.id.viewContent);
		viewContent.addView(buttonsGroupController, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("titles")) {
				buttonsGroupController.setTitles(bundle.getStringArray("titles"));
			}
			if (bundle.containsKey("values")) {
				try {
					// "values" may hold either an int array or a String array. The type checks
					// pick the matching overload, and at most one of them can match.
					if (bundle.get("values") instanceof int[]) {
						buttonsGroupController.setValues(bundle.getIntArray("values"));
					}
				} catch (Exception e) {
					Log.e("ButtonsGroupControllerActivity", "bundle key \"values\": " + e.getMessage());
				}
				
				try {
					if (bundle.get("values") instanceof String[]) {
						buttonsGroupController.setValues(bundle.getStringArray("values"));
					}
				} catch (Exception e) {
					Log.e("ButtonsGroupControllerActivity", "bundle key \"values\": " + e.getMessage());
				}
			}
			
			// The selection is applied on a later pass of the message queue. It is read only with
			// getInt, so only an int selection is restored, and without the key the selection
			// stays -1.
			buttonsGroupController.post(new Runnable() {

				@Override
				public void run() {
					if (bundle.containsKey("selectedValue")) {
						buttonsGroupController.setSelectedValue(bundle.getInt("selectedValue"));
					}
					
				}
				
			});
			
			if (bundle.containsKey("lblTitle")) {
				lblTitle.setText(bundle.getString("lblTitle"));
			}
			
			// Needed because setTitles and setValues don't refresh the list themselves.
			buttonsGroupController.reloadTableData();
		}
	}

	@Override
	public void didPressButtonWithValue(final ButtonsGroupController buttonsGroupController, int value, int indexPath) {
		Intent intent = new Intent();
		
		// The int overload returns "selectedValue" as an int extra. The String overload below
		// returns it as a String.
		intent.putExtra("selectedValue", value);
		intent.putExtra("indexPath", indexPath);
		
		// The result is set before closing so that the caller receives it.
		setResult(RESULT_OK, intent);
		
		super.onBackPressed();
	}
	
	@Override
	public void didPressButtonWithValue(final ButtonsGroupController buttonsGroupController, String value, int indexPath) {
		Intent intent = new Intent();
		
		intent.putExtra("selectedValue", value);
		intent.putExtra("indexPath", indexPath);
		
		setResult(RESULT_OK, intent);
		
		super.onBackPressed();
	}
	
	@Override
	public void couldNotReturnData(final ButtonsGroupController buttonsGroupController) {
		// No result is set here, so the caller gets no "selectedValue".
		super.onBackPressed();
	}

}
