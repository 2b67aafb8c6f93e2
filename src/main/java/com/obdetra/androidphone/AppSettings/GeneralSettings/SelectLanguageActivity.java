/*
 * Lists the languages offered by LanguageSwitcherManager and checks the row index passed in by the
 * caller. On a tap it saves that index to preferences and returns the choice. Titles and values
 * come as two lists from the manager and are read by the same index, so their order must match.
 * The adapter draws each row from the titles with a checkmark on selectedButtonIndex, alternating
 * backgrounds and the custom font.
 */
package com.obdetra.androidphone.AppSettings.GeneralSettings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.ModalActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Utils.LanguageSwitcherManager;

import java.util.ArrayList;
import java.util.List;

public class SelectLanguageActivity extends ModalActivity implements AdapterView.OnItemClickListener {

	private List<String> titlesArray = new ArrayList<String>();
	private List<Integer> valuesArray = new ArrayList<Integer>();
	
	private InnerAdaper adapter;
	private ListView tblData;
	private int selectedButtonIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE); // custom title
		
		super.onCreate(savedInstanceState);
		
		/*** set content ***/
        setContentView( R.layout.layout_select_language_modal );
        
        // The caller must start this screen with extras, since a missing bundle fails here. A
        // missing selectedValue key reads as 0 and checks the first row.
        this.selectedButtonIndex = getIntent().getExtras().getInt("selectedValue");
        
        // Both lists replace the empty ones made at field setup, and the adapter below is built
        // from these.
        this.titlesArray = LanguageSwitcherManager.sharedManager().getCurrentLanguagesTitles();
        this.valuesArray = LanguageSwitcherManager.sharedManager().getCurrentLanguagesValues();

        
        /* 
         * Header / tables 
         */
        tblData = (ListView) findViewById(R.id.tblData);
        tblData.setDivider(null);
        
		tblData.setCacheColorHint( getResources().getColor(R.color.color_tblCacheColorHint));
		tblData.setSelector(android.R.color.transparent);
		
        adapter = new InnerAdaper(this,0,0, titlesArray);
        tblData.setAdapter(adapter);
        tblData.setOnItemClickListener(this);
        
        /*** back button ***/
        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View v) {
	        	  SelectLanguageActivity.this.onBackPressed();
	          }
	      });
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		
		// The preference is written by index before the result is built, so the choice is kept
		// even if the caller ignores the result.
		LanguageSwitcherManager.sharedManager().setLanguageInPreferences(index);
		
		Intent returnIntent = new Intent();
		// Returns the code from valuesArray as an Integer extra, along with the title and index
		// from the same position.
		returnIntent.putExtra("selectedLanguageCode", valuesArray.get(index));
		returnIntent.putExtra("selectedLanguageName", titlesArray.get(index));
		returnIntent.putExtra("selectedIndex", index);
		setResult(RESULT_OK, returnIntent);
		
		super.onBackPressed();		
	}
	
	/**
	 * List adapter over the titles it was given. The base adapter receives no items and zero
	 * resource ids, so the count and rows come only from this list.
	 */
	private class InnerAdaper extends ArrayAdapter<String> {

        private List<String> items;

        public InnerAdaper(Context content, int id, int id2, List<String> items) {
   
                super(content,id,id2);
                this.items = items;
        }
        
        @Override
        public int getCount() {
        	return this.items.size();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // A recycled row keeps its previous text, checkmark and background, so all are set
                // again below for each position.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.cell_selection, null);
                }
                
                TextView currency = (TextView) v.findViewById(R.id.txtName);
                currency.setText(items.get(position));
                
                
                ImageView checkmarkImage = (ImageView) v.findViewById(R.id.checkmarkImage);
                
                if (SelectLanguageActivity.this.selectedButtonIndex == position) {
                	checkmarkImage.setVisibility(View.VISIBLE);
                } else {
                	checkmarkImage.setVisibility(View.INVISIBLE);
                }

                /*** background color every second cell ***/
                RelativeLayout parentView = (RelativeLayout) v.findViewById(R.id.parentView);
                if (position % 2 == 0) {
                	parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
                } else {
                	parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
                }
                
                
                /***** font ******/
        		GraphicsHelper.applyCustomFont(getContext(), v);
        		
                return v;
        }
        
	}
	
}
