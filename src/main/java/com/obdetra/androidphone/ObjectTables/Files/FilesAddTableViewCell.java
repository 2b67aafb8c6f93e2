/*
 * A row that inflates a layout with an add-file button and passes each press of that button to one
 * optional listener. The cell is itself the button's click handler. Clicks before
 * setOnFilesAddTableViewCellListener is called are dropped, and each new call replaces the
 * previous listener.
 */
package com.obdetra.androidphone.ObjectTables.Files;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.R;

public class FilesAddTableViewCell 
    extends RelativeLayout
    implements View.OnClickListener
{         
	private OnFilesAddTableViewCellListener mOnFilesAddTableViewCellListener;
	
	public FilesAddTableViewCell(Context context) {
        super(context);
        commonInit();
    }

    public FilesAddTableViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public FilesAddTableViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }
    
    private void commonInit() 
    {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflatedView = layoutInflater.inflate(R.layout.cell_import_pick_file, null);
        addView(inflatedView);
        
        Button btnAddFile = (Button) inflatedView.findViewById(R.id.btnAddFile);
        btnAddFile.setOnClickListener(this);
        
        // Only outside the layout editor is the button switched to the platform sans-serif
        // typeface.
        if (!this.isInEditMode())
        {
        	Typeface fontLight = Typeface.SANS_SERIF;
        	btnAddFile.setTypeface(fontLight);
        }
    }
    
    public void setOnFilesAddTableViewCellListener(OnFilesAddTableViewCellListener listener)
    {
    	mOnFilesAddTableViewCellListener = listener;
    }

	/**
	 * Callback the owner implements to learn that the add button was pressed; the cell passes
	 * itself, so one listener can tell several cells apart.
	 */
	public interface OnFilesAddTableViewCellListener {
		void filesAddTableViewCellDidPressed(FilesAddTableViewCell instance);
	}

	@Override
	public void onClick(View v) 
	{
		if (mOnFilesAddTableViewCellListener != null)
		{
			mOnFilesAddTableViewCellListener.filesAddTableViewCellDidPressed(this);
		}
	}
}
