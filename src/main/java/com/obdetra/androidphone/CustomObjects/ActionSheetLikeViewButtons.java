/*
 * A scrollable vertical stack of full-width buttons shaped like an action sheet. setButtonTitles
 * appends one button per title, tagged with its index, and on API 11+ also a 1dp separator after
 * each. setCancelButtonTitle appends one button tagged "CANCEL". onClick routes taps to the
 * listener by tag type. Buttons are appended and never removed, so calling the title setters again
 * adds more buttons, while buttonNames keeps only the latest titles. Call order decides placement:
 * the cancel button lands after whatever was added before it.
 */
package com.obdetra.androidphone.CustomObjects;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.obdetra.androidphone.R;

public class ActionSheetLikeViewButtons extends ScrollView
implements View.OnClickListener {

    private LinearLayout                                    layoutContent;
    private String[]                                        buttonNames;
    private OnActionSheetListener                           mOnActionSheetListener;
    
    public ActionSheetLikeViewButtons(Context context) {
        super(context);
        
        layoutContent = new LinearLayout(context);
        // Below API 11 the content keeps its default background and, further down, gets no
        // separators.
        if (Build.VERSION.SDK_INT >= 11) {
            layoutContent.setBackgroundColor(getResources().getColor(R.color.color_white));
        }
        layoutContent.setOrientation(LinearLayout.VERTICAL);
        addView(layoutContent);
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setButtonTitles(String... titles) {
        buttonNames = titles;
        
        // The loop index becomes each button's tag. For titles {"A","B"} the tags are 0 and 1, so
        // tapping "B" reports index 1 to the listener.
        for (int i=0; i<titles.length; i++) {
            Button button = new Button(getContext());
            button.setText(titles[i]);
            button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            
            // setBackground exists only from API 16, so older versions use setBackgroundDrawable
            // with the same drawable.
            if (Build.VERSION.SDK_INT >= 16) {
                button.setBackground(getResources().getDrawable(R.drawable.bgd_dr_white_blue));
            }
            else {
                button.setBackgroundDrawable(getResources().getDrawable(R.drawable.bgd_dr_white_blue));
            }
            button.setTag(i);
            button.setOnClickListener(this);
            button.setTextColor(getResources().getColor(R.color.color_grey85));
            layoutContent.addView(button);
            
            // SEPARATOR
            if (Build.VERSION.SDK_INT >= 11) {
                // Separators are plain Views, so the children alternate button and separator, and
                // setSelectedIndex skips them with its instanceof check.
                View separator = new View(getContext());
                separator.setBackgroundColor(getResources().getColor(R.color.color_grey230));
                layoutContent.addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) GraphicsHelper.pxFromDp(getContext(), 1)));
            }
        }
        
        // Custom fonts are skipped inside the layout editor preview.
        if (isInEditMode() == false) {
            GraphicsHelper.applyCustomFont(getContext(), this);
        }
    }
    
    /**
     * Resolves each string resource in order and delegates, so index i still matches
     * buttonsStringIDs[i].
     */
    public void setButtonTitles(int... buttonsStringIDs) {
        String[] names = new String[buttonsStringIDs.length];
        for (int i=0; i< buttonsStringIDs.length; i++) {
            names[i] = getContext().getResources().getString(buttonsStringIDs[i]);
        }
        setButtonTitles(names);
    }
    
    /**
     * Left-aligns indexed buttons, centers the cancel button, gives each a 17dp left padding, and
     * puts the selection drawable on the button whose tag equals index. Nothing removes a
     * checkmark added by an earlier call.
     */
    public void setSelectedIndex(int index) {
        for (int i=0; i< layoutContent.getChildCount(); i++) {
            View view = layoutContent.getChildAt(i);
            if (view instanceof Button) {
                Button button = (Button) view;
                
                if ((button.getTag() instanceof String) && button.getTag().equals("CANCEL")) {
                    button.setGravity(Gravity.CENTER);
                }
                else {
                    button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                }
                
                button.setPadding((int) GraphicsHelper.pxFromDp(getContext(), 17), 0, 0, 0);
                
                // The loop returns at the first button without an Integer tag, such as the cancel
                // button, so buttons added after it are not restyled or checked.
                if (!(button.getTag() instanceof Integer)) {
                    return;
                }
                int tag = (Integer) button.getTag();
                // For index 1 the second titled button gets the checkmark on its right side. An
                // index with no matching tag marks nothing.
                if (index == tag) {
                    button.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.list_currency_selected_01), null);
                }
            }
        }
    }
    
    public String[] getButtonNames() {
        return buttonNames;
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setCancelButtonTitle(String cancelString) {
        Button button = new Button(getContext());
        if (Build.VERSION.SDK_INT >= 16) {
            button.setBackground(getResources().getDrawable(R.drawable.bgd_dr_white_blue));
        }
        else {
            button.setBackgroundDrawable(getResources().getDrawable(R.drawable.bgd_dr_white_blue));
        }
        button.setText(cancelString);
        button.setTag("CANCEL");
        button.setOnClickListener(this);
        button.setTextColor(getResources().getColor(R.color.color_blue));
        layoutContent.addView(button);
        
        if (!isInEditMode()) {
            GraphicsHelper.applyCustomFont(getContext(), button);
        }
    }
    
    public void setCancelButtonTitle(int cancelStringID) {
        setCancelButtonTitle(getContext().getResources().getString(cancelStringID));
    }
    
    public void setOnActionSheetListener(OnActionSheetListener listener) {
        mOnActionSheetListener = listener;
    }
    
    /**
     * Interface definition for a callback to be invoked when an app action has
     * been triggered.
     */
    public interface OnActionSheetListener {
        void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheetLikeView , int index);
        void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheetLikeView);
    }

    @Override
    public void onClick(View v) {
        // Taps on untagged views, or any tap while no listener is set, are ignored. Integer tags
        // report their index, and "CANCEL" reports a cancel.
        if (v.getTag() != null) {
            if (mOnActionSheetListener != null) {
                if (v.getTag() instanceof Integer) {
                    mOnActionSheetListener.onActionSheetClickedButtonAtIndex(this, (Integer)v.getTag());
                }
                else if ((v.getTag() instanceof String) && v.getTag().toString().equals("CANCEL")){
                    mOnActionSheetListener.onActionSheetClickedCancelButton(this);
                }
            }
        }
    }
}
