/*
 * Shows a fixed help screen. onCreate hides the title bar, inflates the layout, makes the back
 * button behave like the back key, and fills one label with two help strings separated by a blank
 * line.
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

/**
 * Help popover of the categories settings screen. It takes no extras; the text is fixed.
 */
public class CategoriesHelpViewController extends ModalActivity {

	@Override
	public void onCreate (Bundle savedInstanceState) {
		// Must be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_categories_help_activity);

		findViewById(R.id.btnBack).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick (View v) {
				// Reuses the standard back handling, so this button and the hardware back key
				// close the screen the same way.
				onBackPressed();
			}

		});

		TextView textLabel = (TextView)findViewById(R.id.textLabel);
		// Both messages go into a single TextView; the "\n\n" puts an empty line between the two
		// paragraphs.
		textLabel.setText(getResources().getString(R.string.LBL_HELP_MSG1) + "\n\n" + getResources().getString(R.string.LBL_HELP_MSG2));
		textLabel.setTypeface(Typeface.SANS_SERIF);
	}

}
