package com.obdetra.androidphone.CustomObjects;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.R;

/**
 * A platform AlertDialog whose builder draws the title and message in the component_dialog layout
 * instead of the platform's own. Button labels are wrapped in buttonsSpanStart and buttonsSpanEnd
 * and then parsed as HTML.
 */
public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }
    protected AlertDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }
    protected AlertDialog(Context context, int theme) {
        super(context, theme);
    }
    
    /**
     * A builder class for creating {@link android.app.AlertDialog}.
     */
    public static class Builder extends android.app.AlertDialog.Builder {
        
        private TextView                    txtTitle;
        private TextView                    txtMessage;
        private RelativeLayout              viewCustomContent;
        
        private View                        mDialogView;
        
        private CharSequence                message = null;
        private CharSequence                title = null;
        private int                         colorTextButtons;
        private String                      buttonsSpanStart;
        private String                      buttonsSpanEnd;
        private Context                     mContext;
        
        /**
         * Constructor using a context for this builder and the {@link android.app.AlertDialog} it creates.
         */
        public Builder(Context context) {
            super(context);
            mContext = context;
            commonInit();
        }
        
        /**
         * Constructor using a context and theme for this builder and
         * the {@link android.app.AlertDialog} it creates.  The theme determines the appearance
         * of the dialog.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public Builder(Context context, int theme) {
            super(context, theme);
            mContext = context;
            commonInit();
        }
        
        private void commonInit() {
            // setView runs before viewCustomContent is looked up. The override below therefore
            // sees null and hands mDialogView to the platform builder instead of nesting it inside
            // itself.
            mDialogView = View.inflate(mContext, R.layout.component_dialog, null);
            setView(mDialogView);
            
            txtTitle = (TextView) mDialogView.findViewById(R.id.txtTitle);
            txtMessage = (TextView) mDialogView.findViewById(R.id.txtMessage);
            viewCustomContent = (RelativeLayout) mDialogView.findViewById(R.id.viewCustomContent);
            
            colorTextButtons = mContext.getResources().getColor(R.color.color_blue);
            // Both wrappers are empty, so each label is parsed as HTML on its own. An entity such
            // as "&amp;" shows as "&".
            buttonsSpanStart = "";
            buttonsSpanEnd = "";
            
            GraphicsHelper.applyCustomFont(mContext, mDialogView);
        }
        
        @Override
        public AlertDialog.Builder setTitle(CharSequence title) {
            // The title is only stored here. It reaches txtTitle in createDialog, which create()
            // and show() call.
            this.title = title;
            return this;
        }
        
        @Override
        public AlertDialog.Builder setTitle(int titleId) {
            title = mContext.getResources().getString(titleId);
            return this;
        }
        
        /**
         * Set the message to display using the given CharSequence.
         * @param message text to be displayed
         */
        @Override
        public AlertDialog.Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }
        
        /**
         * Set the message to display using the given string resource ID.
         * @param messageId text to be displayed
         */
        @Override
        public AlertDialog.Builder setMessage(int messageId) {
            message = mContext.getResources().getString(messageId);
            return this;
        }
        
        @Override
        public AlertDialog.Builder setView(View view) {
            // A view tagged "CUSTOM" goes into the layout's custom area. Any other view replaces
            // the builder's view, and with it the title and message views.
            if ((viewCustomContent != null) && (view.getTag() instanceof String) && ((String) view.getTag()).equals("CUSTOM")) {
                viewCustomContent.addView(view);
                return this;
            }
            else {
                return (AlertDialog.Builder) super.setView(view);
            }
        }
        
        /**
         * Sets a negative button to be associated to the dialog,
         * with a specific button text, using a resource ID,
         * and the given OnClickListener that will be called when the button is pressed. 
         * If null is passed for the OnClickListener,
         * the dialog will automatically be dismissed when the button is pressed.
         * 
         * @param textId the resource ID for the description of the button
         * @param listener the OnClickListener that will be called when the button is pressed,
         * or null if the dialog should be automatically dismissed when the button is pressed
         */
        @Override
        public AlertDialog.Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            String text = mContext.getResources().getString(textId);
            // Routed through the CharSequence overload so the label is wrapped and parsed only
            // once.
            this.setNegativeButton(text, listener);
            return this;
        }
        
        /**
         * Sets a negative button to be associated to the dialog,
         * with the specific button text, the given message,
         * and the given OnClickListener that will be called when the button is pressed. 
         * If null is passed for the OnClickListener,
         * the dialog will automatically be dismissed when the button is pressed.
         * 
         * @param message the text for the description of the button (can be
         * Spannable).
         * @param listener the OnClickListener that will be called when the button is pressed,
         * or null if the dialog should be automatically dismissed when the button is pressed
         */
        @Override
        public AlertDialog.Builder setNegativeButton(CharSequence message, DialogInterface.OnClickListener listener) {
            // The + concatenation turns the label into a plain String, so spans on a Spannable
            // label are lost before the HTML parse.
            super.setNegativeButton(Html.fromHtml(buttonsSpanStart+message+buttonsSpanEnd), listener);
            return this;
        }
        
        /**
         * Sets a neutral button from a description string using a resource ID
         * and a {@link android.content.DialogInterface.OnClickListener} to be called
         * when the button is clicked and the dialog is automatically dismissed after the button is pressed.
         * 
         * @param textId the resource ID for the description of the button
         * @param listener the OnClickListener that will be called when the button is pressed,
         * or null if the dialog should be automatically dismissed when the button is pressed
         */
        @Override
        public AlertDialog.Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            String text = mContext.getResources().getString(textId);
            this.setNeutralButton(text, listener);
            return this;
        }
        
        /**
         * Sets a neutral button to be associated to the dialog,
         * with the specific button text, the given message,
         * and the given OnClickListener that will be called when the button is pressed. 
         * If null is passed for the OnClickListener,
         * the dialog will automatically be dismissed when the button is pressed.
         * 
         * @param message the text for the description of the button (can be
         * Spannable).
         * @param listener the OnClickListener that will be called when the button is pressed,
         * or null if the dialog should be automatically dismissed when the button is pressed
         */
        @Override
        public AlertDialog.Builder setNeutralButton(CharSequence message, DialogInterface.OnClickListener listener) {
            super.setNeutralButton(Html.fromHtml(buttonsSpanStart+message+buttonsSpanEnd), listener);
            return this;
        }
        
        /**
         * Sets a positive button to be associated to the dialog,
         * with a specific button text, using a resource ID,
         * and the given OnClickListener that will be called when the button is pressed. 
         * If null is passed for the OnClickListener,
         * the dialog will automatically be dismissed when the button is pressed.
         * 
         * @param textId the resource ID for the description of the button
         * @param listener the OnClickListener that will be called when the button is pressed,
         * or null if the dialog should be automatically dismissed when the button is pressed
         */
        @Override
        public AlertDialog.Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            String text = mContext.getResources().getString(textId);
            this.setPositiveButton(text, listener);
            return this;
        }
        
        /**
         * Sets a positive button to be associated to the dialog,
         * with the specific button text, the given message,
         * and the given OnClickListener that will be called when the button is pressed. 
         * If null is passed for the OnClickListener,
         * the dialog will automatically be dismissed when the button is pressed.
         * 
         * @param message the text for the description of the button (can be
         * Spannable).
         * @param listener the OnClickListener that will be called when the button is pressed,
         * or null if the dialog should be automatically dismissed when the button is pressed
         */
        @Override
        public AlertDialog.Builder setPositiveButton(CharSequence message, DialogInterface.OnClickListener listener) {
            super.setPositiveButton(Html.fromHtml(buttonsSpanStart+message+buttonsSpanEnd), listener);
            return this;
        }
        
        /**
         * Creates an {@link android.app.AlertDialog}
         * with the arguments supplied to this builder.
         * It does not {@link android.app.Dialog#show()} the dialog.
         * This allows the user to do any extra processing before the dialog is shown.
         * You can show the dialog via {@link android.app.Dialog#show()}.
         * 
         * @return  An {@link android.app.AlertDialog}
         */
        @Override
        public android.app.AlertDialog create() {
            // Copies the title and message set on the builder into the layout before building.
            createDialog();
            return super.create();
        }
        
        /**
         * Creates an {@link android.app.AlertDialog} with the arguments supplied
         * to this builder.
         * It also creates and shows the dialog.
         * 
         * @return  An {@link android.app.AlertDialog}
         */
        @Override
        public android.app.AlertDialog show() {
            // The texts must be copied into the layout before create() builds the dialog from it.
            createDialog();
            
            // The back button cancels the dialog.
            setCancelable(true);
            android.app.AlertDialog dialog = create();
            dialog.show();
            // Set on the dialog after it is shown, so a tap outside it does not dismiss it.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
        
        /**
         * Shows whichever of title and message are set. With only a message, the message is shown
         * in the title view and the message view is hidden. For example, setMessage("Saved") alone
         * gives a dialog whose title reads "Saved". With neither set, both views are hidden.
         */
        private void createDialog() {
            
            // Insere as informações
            if ((title == null) && (message != null)) {
                // This goes through the override, so title now holds the message text for the next
                // line.
                this.setTitle(message);
                // Seta as informações
                txtTitle.setText(title);
                txtMessage.setVisibility(TextView.GONE);
            }
            else if ((title != null) && (message == null)){
                // Seta as informações
                txtTitle.setText(title);
                txtMessage.setVisibility(TextView.GONE);
            }
            else if((title != null) && (message != null)) {
                // Seta as informações
                txtTitle.setText(title);
                txtMessage.setText(message);
            }
            else if ((title == null) && (message == null)) {
                txtTitle.setVisibility(TextView.GONE);
                txtMessage.setVisibility(TextView.GONE);
            }
        }
    }
}
