/*
 * Shows the "helpText" intent extra as one block of text on a title-less modal screen, in the
 * platform sans-serif typeface; the back button only calls onBackPressed.
 */
package com.obdetra.androidphone.ObjectTables.HelpPopovers;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.ModalActivity;
import com.obdetra.androidphone.R;

public class PopoverHelpTextActivity extends ModalActivity {

	@Override
	public void onCreate (Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_popover_help_text_activity);
		
		findViewById(R.id.btnBack).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick (View v) {
				onBackPressed();
			}
			
		});
		
		// The launching intent must carry a "helpText" string extra.
		Bundle b = getIntent().getExtras();
		
		TextView textLabel = (TextView)findViewById(R.id.textLabel);
		textLabel.setText(b.getString("helpText"));
        // Sans-serif is set in code, replacing whatever typeface the layout gives the label.
        Typeface font = Typeface.SANS_SERIF;
        textLabel.setTypeface(font);
        
	}

}
