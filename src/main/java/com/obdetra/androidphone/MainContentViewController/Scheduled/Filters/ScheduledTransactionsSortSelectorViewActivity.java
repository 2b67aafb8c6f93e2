/*
 * Shows a modal screen for choosing how scheduled transactions are sorted, placing a
 * ScheduledTransactionsSortSelectorViewController inside the modal template layout. The intent
 * extras lblTitle, sortField and sortAsc set the title and the controller's starting state. The
 * activity listens to the controller and closes as soon as a field row is tapped, returning the
 * controller's current choice in the result intent.
 */
package com.obdetra.androidphone.MainContentViewController.Scheduled.Filters;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.ModalActivity;
import com.obdetra.androidphone.R;

public class ScheduledTransactionsSortSelectorViewActivity extends ModalActivity implements View.OnClickListener, ScheduledTransactionsSortSelectorViewController.OnScheduledTransactionsSortSelectorViewController {

    private Button btnBack;
    private ScheduledTransactionsSortSelectorViewController scheduledTransactionsSortSelectorViewController;

    private RelativeLayout viewContent;
    
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before content is set, so this call comes before
    	// setContentView.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_modal_template);
        
		// 'back' button
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		// hide 'done' button
		View btnCancel = findViewById(R.id.btnDone);
		btnCancel.setVisibility(View.INVISIBLE);
		
		// custom title label
		Bundle bundle = getIntent().getExtras();
		// Without any extras, an empty Bundle keeps the containsKey checks below from failing on
		// null.
		if (bundle == null) {
			bundle = new Bundle();
		}
		if (bundle.containsKey("lblTitle")) {
			TextView lblTitle = (TextView)findViewById(R.id.lblTitle);
			lblTitle.setText(bundle.getString("lblTitle"));
		}
		viewContent = (RelativeLayout)findViewById(R.id.viewContent);
		
		scheduledTransactionsSortSelectorViewController = new ScheduledTransactionsSortSelectorViewController(this);
		scheduledTransactionsSortSelectorViewController.setOnScheduledTransactionsSortSelectorViewController(this);
		viewContent.addView(scheduledTransactionsSortSelectorViewController, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				
		// Each key is applied only if present; without sortAsc, setSortAsc is never called here
		// and the controller keeps its default of false.
		if (bundle.containsKey("sortField")) {
			scheduledTransactionsSortSelectorViewController.setSortField(bundle.getString("sortField"));
		}
		
		if (bundle.containsKey("sortAsc")) {
			scheduledTransactionsSortSelectorViewController.setSortAsc(bundle.getBoolean("sortAsc"));
		}
    }
    
    @Override
    public void onClick(View v) {
    	if (v == btnBack) {
    		Intent resultIntent = new Intent();
		    resultIntent.putExtra("sortAsc", scheduledTransactionsSortSelectorViewController.getSortAsc());
		    setResult(RESULT_OK, resultIntent);
		    // Calling the superclass directly skips this class's onBackPressed, so this result
		    // carries sortAsc but no sortField.
		    super.onBackPressed();
    	}
    }
    
    @Override
	public void sortFieldNameDidSelected(String sortField) {
		// A field tap closes the screen at once, and the override below returns both values.
		onBackPressed();
	}

	/**
	 * A direction tap does not close the screen; the new value is read from the controller when
	 * the screen closes.
	 */
	@Override
	public void sortOrderDidSelected(boolean isAsc) {
		
	}

		
	/**
	 * Any close that goes through this method returns RESULT_OK with both the direction and the
	 * field name; the field name may be null if none was supplied or tapped.
	 */
	@Override
   	public void onBackPressed() {
   		Intent resultIntent = new Intent();
	    resultIntent.putExtra("sortAsc", scheduledTransactionsSortSelectorViewController.getSortAsc());
	    resultIntent.putExtra("sortField", scheduledTransactionsSortSelectorViewController.getSortFieldName());
	    setResult(RESULT_OK, resultIntent);
	    super.onBackPressed();
    }
}
