/*
 * A ListView of 360 rows offering "never" plus end-after-N-repeats choices, with a check mark on
 * the row that matches the stored count. The stored installments value and the listener are set
 * from outside. The inner adapter reads the value through getInstallments for each row, and
 * onItemClick rewrites it before notifying the listener. Rows map to counts by skipping one: row 0
 * means 0 (never) and row n means n+1 repeats, so a click never yields 1.
 */
package com.obdetra.androidphone.CustomUi.DatePickers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;

public class ScheduledTransactionEndDateSelectController extends ListView implements AdapterView.OnItemClickListener {

    private ScheduledTransactionEndDateSelectControllerListener mScheduledTransactionEndDateSelectControllerListener;
    private InnerAdapter adapter;
    private int installments;

    /**
     * Only this constructor configures the list. The two AttributeSet constructors only call
     * super, so a list built through them has no adapter and no click listener.
     */
    public ScheduledTransactionEndDateSelectController(Context context) {
        super(context);

        setDivider(null);
        setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        setSelector(android.R.color.transparent);
        OnSwipeTouchListener.setSwipeToGoBackGesture(this, getContext());
        // The adapter holds no strings. Its size and row content come entirely from the getCount
        // and getView overrides.
        adapter = new InnerAdapter(getContext(), R.layout.cell_selection, R.id.txtName);

        setAdapter(adapter);
        setOnItemClickListener(this);
    }

    public ScheduledTransactionEndDateSelectController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScheduledTransactionEndDateSelectController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getInstallments() {
        return installments;
    }

    public void setInstallments(int installments) {
        this.installments = installments;
    }

    public void setScheduledTransactionEndDateSelectControllerListener(ScheduledTransactionEndDateSelectControllerListener listener) {
        mScheduledTransactionEndDateSelectControllerListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Maps the row to the stored count: row 0 → 0 (never), row 1 → 2, row 5 → 6, row 359 →
        // 360.
        if (position == 0)
            installments = position;
        else
            installments = position + 1;

        // The listener receives the raw row position, not the mapped count, which is why the
        // activity reads getInstallments instead. Nothing here refreshes the rows, so the check
        // mark does not move on tap.
        if (mScheduledTransactionEndDateSelectControllerListener != null)
            mScheduledTransactionEndDateSelectControllerListener.didSelectInstallments(position);

    }

    private class InnerAdapter extends ArrayAdapter<String> {

        public InnerAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @Override
        public int getCount() {
            // The size is fixed at rows 0 to 359, so the largest count offered is 360 repeats.
            return 360;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The list may pass a recycled row. Every field below is therefore set on each call so
            // that stale text, check marks or backgrounds do not show.
            View cell = convertView;

            if (cell == null) {
                LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                cell = li.inflate(R.layout.cell_selection, null);
            }

            TextView txtName = (TextView) cell.findViewById(R.id.txtName);

            // Row text uses the same position+1 mapping as onItemClick. For example, row 4 shows
            // END_AFTER_X_REPEATS filled with 5, formatted by NumberFormatHelper.
            if (position == 0)
                txtName.setText(R.string.LBL_NEVER);
            else
                txtName.setText(String.format(getContext().getResources().getString(R.string.END_AFTER_X_REPEATS), NumberFormatHelper.stringFromCurrencyNumber(position+1)));

            ImageView checkmarkImage = (ImageView) cell.findViewById(R.id.checkmarkImage);

            // Count 0 marks row 0, and any other count c marks row c-1: 12 marks row 11, and 1
            // also marks row 0. A count above 360 or below 0 marks no row.
            if (getInstallments() == 0 && position == 0)
                checkmarkImage.setVisibility(View.VISIBLE);
            else if (getInstallments() != 0 && getInstallments() == position+1)
                checkmarkImage.setVisibility(View.VISIBLE);
            else
                checkmarkImage.setVisibility(View.INVISIBLE);

            RelativeLayout parentView = (RelativeLayout) cell.findViewById(R.id.parentView);

            if (position % 2 == 0) {
                parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
            } else {
                parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
            }


            // isInEditMode is true in layout previews, where the custom font is not applied.
            if (!isInEditMode())
                GraphicsHelper.applyCustomFont(getContext(), cell);

            return cell;

        }

    }

    /**
     * Fired on each row tap with the tapped row position.
     */
    public interface ScheduledTransactionEndDateSelectControllerListener {
        public abstract void didSelectInstallments(int installments);
    }

}
