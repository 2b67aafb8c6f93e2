/*
 * An on-screen amount keypad that edits the inherited txtSource field, using the inherited
 * numberOfDigits as the number of decimal places. Every key tap reaches onClick, which picks one
 * of two editing modes from the manager's amountTextFieldInputStyle. Style 1 shifts digits in from
 * the right with a fixed count of decimals (filterNewInputMethod). Any other style appends typed
 * characters freely and caps the fraction length. Both modes rewrite the text in several
 * intermediate steps through setTextWithoutListener, then set the final formatted string with a
 * plain setText so listeners see only the finished value. customizeKeyboard hides keys that don't
 * apply, and a long press on backspace resets the value through makeTextBoxZero.
 */
package com.obdetra.androidphone.CustomUi.CustomNumpad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.UIThemedTextFieldMultisize;
import com.obdetra.androidphone.CustomUi.Helpers.SoundHelper;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;

import java.text.DecimalFormat;

/**
 * Listens for taps on every key and for long presses on backspace only.
 */
public class CustomNumpadKeyboardViewController extends AbstractCustomKeyboard implements View.OnClickListener, View.OnLongClickListener {
    private Button btn1;
    private Button btn2;
    private Button btn3;
    private Button btn4;
    private Button btn5;
    private Button btn6;
    private Button btn7;
    private Button btn8;
    private Button btn9;
    private Button btn0;
    private Button btnBackspace;
    private Button btnDot;
    private Button btnMinus;
    /**
     * Separator container that is shown only when the decimal and minus keys are both visible.
     */
    private RelativeLayout lblDivider;

    /**
     * Only this constructor inflates the layout and wires the keys; the other two just call super,
     * so on those paths every button field stays null.
     */
    public CustomNumpadKeyboardViewController(Context context) {
        super(context);
        this.setId(R.id.viewCustomKbrd);
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflatedView = inflater.inflate(R.layout.custom_numpad_keyboard, null);
        this.addView(inflatedView);

        this.btn1 = (Button) inflatedView.findViewById(R.id.btn1);
        // Digit labels come from the currency formatter rather than literals, and onClick appends
        // a key's own label text, so the digits typed follow the formatter's output.
        this.btn1.setText(NumberFormatHelper.stringFromCurrencyNumber(1));
        this.btn1.setOnClickListener(this);
        this.btn2 = (Button) inflatedView.findViewById(R.id.btn2);
        this.btn2.setText(NumberFormatHelper.stringFromCurrencyNumber(2));
        this.btn2.setOnClickListener(this);
        this.btn3 = (Button) inflatedView.findViewById(R.id.btn3);
        this.btn3.setText(NumberFormatHelper.stringFromCurrencyNumber(3));
        this.btn3.setOnClickListener(this);
        this.btn4 = (Button) inflatedView.findViewById(R.id.btn4);
        this.btn4.setText(NumberFormatHelper.stringFromCurrencyNumber(4));
        this.btn4.setOnClickListener(this);
        this.btn5 = (Button) inflatedView.findViewById(R.id.btn5);
        this.btn5.setText(NumberFormatHelper.stringFromCurrencyNumber(5));
        this.btn5.setOnClickListener(this);
        this.btn6 = (Button) inflatedView.findViewById(R.id.btn6);
        this.btn6.setText(NumberFormatHelper.stringFromCurrencyNumber(6));
        this.btn6.setOnClickListener(this);
        this.btn7 = (Button) inflatedView.findViewById(R.id.btn7);
        this.btn7.setText(NumberFormatHelper.stringFromCurrencyNumber(7));
        this.btn7.setOnClickListener(this);
        this.btn8 = (Button) inflatedView.findViewById(R.id.btn8);
        this.btn8.setText(NumberFormatHelper.stringFromCurrencyNumber(8));
        this.btn8.setOnClickListener(this);
        this.btn9 = (Button) inflatedView.findViewById(R.id.btn9);
        this.btn9.setText(NumberFormatHelper.stringFromCurrencyNumber(9));
        this.btn9.setOnClickListener(this);
        this.btn0 = (Button) inflatedView.findViewById(R.id.btn0);
        this.btn0.setText(NumberFormatHelper.stringFromCurrencyNumber(0));
        this.btn0.setOnClickListener(this);
        this.btnBackspace = (Button) inflatedView.findViewById(R.id.btnBackspace);
        this.btnBackspace.setOnClickListener(this);
        this.btnBackspace.setOnLongClickListener(this);
        this.btnDot = (Button) inflatedView.findViewById(R.id.btnDot);
        this.btnDot.setOnClickListener(this);
        // The dot key shows the locale's decimal separator, and onClick compares against that same
        // separator.
        this.btnDot.setText(NumberFormatHelper.NUMBER_FORMATER_DECIMAL_SEPARATOR());
        this.btnMinus = (Button) inflatedView.findViewById(R.id.btnMinus);
        this.btnMinus.setOnClickListener(this);
        this.lblDivider = (RelativeLayout) inflatedView.findViewById(R.id.lblDivider);
        // Skips font loading in the layout editor's preview mode.
        if (!this.isInEditMode()) {
            GraphicsHelper.applyCustomFont(this.getContext(), this);
        }
    }

    public CustomNumpadKeyboardViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomNumpadKeyboardViewController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Style 1 always has fixed decimals, so a separator key would do nothing there; with zero
     * decimal places there is nothing to type after a separator either. The four branches cover
     * every true/false combination of the two flags, so each call sets all three views.
     */
    @Override
    public void customizeKeyboard(boolean showDecimalSeparator, boolean showMinusSign) {
        boolean _showDecimalSeparator = showDecimalSeparator;
        if (ObdeTraManager.sharedManager().amountTextFieldInputStyle() == 1) _showDecimalSeparator = false;
        if (numberOfDigits == 0) {_showDecimalSeparator = false;}

        if ((_showDecimalSeparator == true)&&(showMinusSign == true)) {
            this.btnDot.setVisibility(VISIBLE);
            this.btnMinus.setVisibility(VISIBLE);
            this.lblDivider.setVisibility(VISIBLE);
        }
        else if((showMinusSign == true)&&(_showDecimalSeparator == false)) {
            this.btnDot.setVisibility(GONE);
            this.btnMinus.setVisibility(VISIBLE);
            this.lblDivider.setVisibility(GONE);
        }
        else if((showMinusSign == false)&&(_showDecimalSeparator == true)) {
            this.btnDot.setVisibility(VISIBLE);
            this.btnMinus.setVisibility(GONE);
            this.lblDivider.setVisibility(GONE);
        }
        else if((showMinusSign == false)&&(_showDecimalSeparator == false)) {
            this.btnDot.setVisibility(GONE);
            this.btnMinus.setVisibility(GONE);
            this.lblDivider.setVisibility(GONE);
        }
    }

    /**
     * Resets the field to zero. In style 1 the result is padded to numberOfDigits decimals; for
     * example, with 2 digits and a one-character zero string, leftZeros is 1, giving "00" and then
     * "0" + separator + "00". In other styles the field is changed only when forceSomethingToShow
     * is true. The last line always re-sets the text with listeners so observers learn of the
     * change.
     */
    private void makeTextBoxZero(boolean forceSomethingToShow) {
        String startString = NumberFormatHelper.stringFromCurrencyNumber(0);
        int posStyle = ObdeTraManager.sharedManager().amountTextFieldInputStyle();
        if (posStyle == 1) {
            String decimalSeparator = NumberFormatHelper.NUMBER_FORMATER_DECIMAL_SEPARATOR();
            this.setTextWithoutListener(startString);

            int leftZeros = this.numberOfDigits - this.txtSource.getText().toString().length();
            for (int i = 0; i < leftZeros; i++) {
                this.setTextWithoutListener(String.format("0%s", this.txtSource.getText().toString()));
            }
            this.setTextWithoutListener(String.format("0%s%s", decimalSeparator, this.txtSource.getText().toString()));
        }
        else if (forceSomethingToShow) {
            this.setTextWithoutListener(startString);
            this.txtSource.setSelection(startString.length());
        }
        this.txtSource.setText(this.txtSource.getText().toString());
    }

    // Input style where digits shift in from the right and the decimal places are always filled.
    private void filterNewInputMethod(View sender) {
        SoundHelper.playButtonTapSound();
        String startString = NumberFormatHelper.stringFromCurrencyNumber(0);
        String _title = "";
        Button btnSource = (Button)sender;
        _title = btnSource.getText().toString();
        String decimalSeparator = NumberFormatHelper.NUMBER_FORMATER_DECIMAL_SEPARATOR();
        this.setTextWithoutListener(this.txtSource.getText().toString().trim());
        this.setTextWithoutListener(NumberFormatHelper.stripNumberFormatFromString(this.txtSource.getText().toString()));
        this.setTextWithoutListener(this.txtSource.getText().toString().replace(".",""));
        this.setTextWithoutListener(this.txtSource.getText().toString().replace(",",""));
       this.setTextWithoutListener(this.txtSource.getText().toString().replace("-",""));
        this.setTextWithoutListener(Long.toString(Long.parseLong(this.txtSource.getText().toString())));
       if (btnSource == this.btnBackspace) {
           if (this.txtSource.getText().toString().length() == 2 && this.txtSource.getText().toString().substring(0, 1).equals("-")) {
               this.setTextWithoutListener(startString);
           } else  if (this.txtSource.getText().toString().length() >= 1) {
               this.setTextWithoutListener(this.txtSource.getText().toString().substring(0,this.txtSource.getText().length() - 1));
           }
       } else if (btnSource == this.btnMinus) {
           if (this.txtSource.getText().length() >= 1) {

               if (this.txtSource.getText().toString().substring(0,1).equals("-")) {
                   this.setTextWithoutListener(this.txtSource.getText().toString().substring(1,this.txtSource.getText().length() - 1));
               } else {
                   this.setTextWithoutListener(String.format("-%s", this.txtSource.getText().toString()));
               }
           } else {
               this.setTextWithoutListener("-" + startString);
           }
       }else if ((btnSource != this.btnDot)) {
           this.setTextWithoutListener(String.format("%s%s", this.txtSource.getText().toString(), _title));
       }

       // Too few digits: pad with zeros up to numberOfDigits and prefix "0" + separator, so "5"
       // with 2 decimals becomes "0" + separator + "05".
       if(this.txtSource.getText().toString().length() <= this.numberOfDigits) {
           int leftZeros = this.numberOfDigits - this.txtSource.getText().toString().length();
           for (int i = 0; i < leftZeros; i++) {
               this.setTextWithoutListener(String.format("0%s", this.txtSource.getText().toString()));
           }
           this.setTextWithoutListener(String.format("0%s%s", decimalSeparator, this.txtSource.getText().toString()));
       } else {
           // Takes the separator character from the currency formatter's symbols for the split.
           DecimalFormat f = NumberFormatHelper.currencyNumberFormatter();
           String dotSeparator = "" + f.getDecimalFormatSymbols().getDecimalSeparator();
           this.setTextWithoutListener(String.format("%s%s%s", this.txtSource.getText().toString().substring(0, this.txtSource.getText().toString().length() - this.numberOfDigits), dotSeparator, this.txtSource.getText().toString().substring(this.txtSource.getText().toString().length() - this.numberOfDigits)));
       }
       this.setTextWithoutListener(NumberFormatHelper.formatStringNumber(this.txtSource.getText().toString(), this.numberOfDigits, false));
       // The first setText that notifies listeners, after thousands grouping has been inserted.
       this.txtSource.setText(NumberFormatHelper.insertThousendsToNumberStr(this.txtSource.getText().toString(), false));
       // Checkbook formatting removes grouping and separators entirely and shows an empty field
       // instead of "0".
       if (isForceCheckbookNumberFormatting()) {
           this.setTextWithoutListener(this.txtSource.getText().toString().replace(" ", ""));
           this.setTextWithoutListener(this.txtSource.getText().toString().replace(",", ""));
           this.setTextWithoutListener(this.txtSource.getText().toString().replace(".", ""));

           if (this.txtSource.getText().toString().equals("0")) {
               this.setTextWithoutListener("");
           }
       }
       // Caret goes to the end, because every edit works at the end of the string.
       this.txtSource.setSelection(this.txtSource.getText().toString().length());
    }

    /**
     * Free-typing mode: each key edits the end of the current text, then the result is normalised
     * and reformatted.
     */
    @Override
    public void onClick(View sender) {
        if (ObdeTraManager.sharedManager().amountTextFieldInputStyle() == 1) {
            this.filterNewInputMethod(sender);
            return;
        }

        SoundHelper.playButtonTapSound();
        String startString = NumberFormatHelper.stringFromCurrencyNumber(0);
        String _title = "";
        String decimalSeparator = NumberFormatHelper.NUMBER_FORMATER_DECIMAL_SEPARATOR();
        Button btnSource = (Button)sender;
        _title = btnSource.getText().toString();
        this.setTextWithoutListener(this.txtSource.getText().toString().trim());
        if (btnSource == this.btnBackspace) {
            // A lone minus sign with one digit, such as "-5", resets to zero instead of leaving
            // just "-".
            if (this.txtSource.getText().toString().length() == 2 && this.txtSource.getText().toString().substring(0, 1).equals("-")) {
                this.setTextWithoutListener(startString);
            } else  if (this.txtSource.getText().toString().length() >= 1) {
                this.setTextWithoutListener(this.txtSource.getText().toString().substring(0,this.txtSource.getText().length() - 1));
            }
        } else if (btnSource == this.btnMinus) {
            // Minus toggles the sign: it is removed if present, otherwise prefixed; on an empty
            // field it gives a negative zero string.
            if (this.txtSource.getText().toString().length() >= 1) {
                if (this.txtSource.getText().toString().substring(0,1).equals("-")) {
                    this.setTextWithoutListener(this.txtSource.getText().toString().substring(1,this.txtSource.getText().length()));
                } else {
                    this.setTextWithoutListener(String.format("-%s", this.txtSource.getText().toString()));
                }
            } else {
                this.setTextWithoutListener("-" + startString);
            }
        } else if (btnSource == this.btnDot) {
            // A second separator is never added. On an empty field the separator follows the zero
            // string, so the first dot press gives "0" + separator.
            if (!this.txtSource.getText().toString().contains(decimalSeparator)) {
                if (this.txtSource.getText().toString().length() >= 1) {
                    this.setTextWithoutListener(String.format("%s%s", this.txtSource.getText().toString(), decimalSeparator));
                }else {
                    this.setTextWithoutListener(String.format("%s%s",startString, decimalSeparator));
                }
            }
        } else {
            if (!this.txtSource.getText().toString().contains(decimalSeparator))  {
                this.setTextWithoutListener(String.format("%s%s", this.txtSource.getText().toString(), _title));
            } else {
                // Digits after the separator are capped at numberOfDigits: with 2 decimals and
                // "1.2", the index is 1 and the length 3 is at most 3, so "1.23" is accepted; at
                // length 4 the next digit is dropped.
                int range = this.txtSource.getText().toString().indexOf(decimalSeparator);
                if (this.txtSource.getText().length() <= this.numberOfDigits + range) {
                    this.setTextWithoutListener(String.format("%s%s", this.txtSource.getText().toString(), _title));
                }
            }
        }

        // An empty field (for example after deleting the last character) falls back to the zero
        // string.
        if ((this.txtSource.getText().toString().equals(""))||(this.txtSource.getText().toString()== null)) {this.setTextWithoutListener(startString);}
        if (this.txtSource.getText().toString().length() == 2 && this.txtSource.getText().toString().substring(0, 1).equals(startString) && this.txtSource.getText().toString().substring(1, 1).equals(decimalSeparator)) {
            this.setTextWithoutListener(String.valueOf(this.txtSource.getText().toString().charAt(1)));
        }
        if (this.txtSource.getText().toString().length() == 3 && this.txtSource.getText().toString().substring(0, 1).equals("-1") && this.txtSource.getText().toString().substring(1, 1).equals(startString) && !this.txtSource.getText().toString().substring(2, 1).equals(decimalSeparator)) {
            this.setTextWithoutListener(String.format("-%s", this.txtSource.getText().toString().substring(2, 1)));
        }
        // Only whole numbers parse, which strips leading zeros ("007" becomes "7"). Long.toString
        // keeps a negative sign, so re-prefixing gives "--", which the replace collapses back to a
        // single sign. Text containing a separator, or an empty field, throws and is left as it
        // is.
        try {
            boolean isNegative = this.txtSource.getText().toString().substring(0, 1).equals("-");
            Long stripedZeroNumber = Long.parseLong(this.txtSource.getText().toString());
            this.setTextWithoutListener(Long.toString(stripedZeroNumber));
            if (isNegative) {
                this.setTextWithoutListener(String.format("-%s", this.txtSource.getText().toString()));
            }
            this.setTextWithoutListener(this.txtSource.getText().toString().replace("--", "-"));
        } catch (Exception e) {
        }
        // The working string is stripped of grouping and formatted to numberOfDigits decimals,
        // then set with listeners after thousands grouping is added.
        String resetedString = this.txtSource.getText().toString();
        resetedString = NumberFormatHelper.stripNumberFormatFromString(resetedString);
        resetedString = NumberFormatHelper.formatStringNumber(resetedString,this.numberOfDigits,false);
        this.txtSource.setText(NumberFormatHelper.insertThousendsToNumberStr(resetedString,false));
        if (isForceCheckbookNumberFormatting()) {
            this.setTextWithoutListener(this.txtSource.getText().toString().replace(" ", ""));
            this.setTextWithoutListener(this.txtSource.getText().toString().replace(",", ""));
            this.setTextWithoutListener(this.txtSource.getText().toString().replace(".", ""));
            if (this.txtSource.getText().toString().equals("0")) {
                this.setTextWithoutListener("");
            }
        }
       this.txtSource.setSelection(this.txtSource.getText().toString().length());
    }

    /**
     * Returning false leaves the long press unconsumed, so releasing the key still delivers the
     * ordinary click to onClick afterwards.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v == this.btnBackspace) {
            SoundHelper.playButtonTapSound();
            this.makeTextBoxZero(true);
        }

        return false;
    }

    /**
     * Runs through the normal backspace click path, including the tap sound and the full
     * reformatting.
     */
    @Override
    public void forceDeleteLastCharacter() {
        btnBackspace.performClick();
    }

    /**
     * Used for intermediate rewrites so listeners don't react to half-built strings. This works
     * only when txtSource is a UIThemedTextFieldMultisize; any other field falls back to setText,
     * which does notify listeners.
     */
    private void setTextWithoutListener(CharSequence text) {
        if (this.txtSource instanceof UIThemedTextFieldMultisize)
            ((UIThemedTextFieldMultisize) this.txtSource).setTextWithoudListeners(text);
        else
            this.txtSource.setText(text);
    }
}
