/*
 * Renders one cell of a CALENDAR_ROWS by CALENDAR_COLS month grid, showing a day number, a
 * background tint, a border image and up to three event dots. A caller sets the public fields
 * position, offsetCalendarDayTo1stDayOfMonth, numberOfDaysInMonth and the two weekend column
 * indexes, then calls setupCalendarCell. That call derives the label, the empty and weekend flags,
 * and the border. setSelectedCell reads the weekend flag, so it should run after
 * setupCalendarCell, and setGreenDotsCount reads the width stored by setSize. getDate turns the
 * label back into a Date using the Calendar given to setDate.
 */
package com.obdetra.androidphone.MainContentViewController.Scheduled.Calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.R;

import java.util.Calendar;
import java.util.Date;

public class CalendarCellView extends RelativeLayout {

    private TextView dateLabel;
    private ImageView bgImageView;
    private LinearLayout viewDotImages;

    private boolean isSingleCalendarInContainer=true;

    public int numberOfDaysInMonth =0;
    /**
     * Number of grid cells before day 1 of the month; with 3, day 1 is shown at position 3.
     */
    public int offsetCalendarDayTo1stDayOfMonth =3;

    public static int CALENDAR_ROWS =5;
    public static  int CALENDAR_COLS =7;
    /**
     * Cell index in row-major order, so position % CALENDAR_COLS is the column and position /
     * CALENDAR_COLS is the row.
     */
    public int position;
    private Calendar calendarSelectedMonth;

    /**
     * Column indexes from 0 to CALENDAR_COLS - 1 that are treated as weekend columns in every row.
     */
    public int indexWeekendDay1;
    public int indexWeekendDay2;

    private boolean isEmptyCell =false;
    private boolean isWeekendCell =false;
    private boolean isSelectedCell;

    /**
     * Width last passed to setSize; setGreenDotsCount uses it to decide whether the dots must
     * shrink.
     */
    private int cellSize;


    public CalendarCellView(Context context) {
        super(context);
        commonInit();
    }

    public CalendarCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public CalendarCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    private void commonInit() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without a parent and then added as a child of this view, and the
        // three subviews are looked up inside it.
        View rowView = inflater.inflate(R.layout.card_calendar_item, null);
        addView(rowView);


        bgImageView= (ImageView) rowView.findViewById(R.id.bgImageView);
        dateLabel= (TextView) rowView.findViewById(R.id.dateLabel);
        viewDotImages= (LinearLayout) rowView.findViewById(R.id.viewDotImages);
        // The font helper is skipped in the layout editor preview, where isInEditMode returns
        // true.
        if (!isInEditMode()) {
            GraphicsHelper.applyCustomFont(getContext(), this);
        }
    }

    public boolean isEmptyCell() {
        return isEmptyCell;
    }

    public boolean isWeekendCell() {
        return isWeekendCell;
    }

    public void setSize (int width , int height) {
        this.cellSize= width;

        LinearLayout.LayoutParams lp= new LinearLayout.LayoutParams(width,height);
        this.setLayoutParams(lp);
    }

    public void setDate(Calendar calendarSelectedMonth) {
        this.calendarSelectedMonth= calendarSelectedMonth;
    }

    public boolean isSelectedCell() {
        return isSelectedCell;
    }

    public void setSelectedCell(boolean isSelectedCell) {
        this.isSelectedCell= isSelectedCell;
        // Selection wins over the weekend tint, and the weekend flag is the one computed by the
        // most recent setupCalendarCell call.
        if (isSelectedCell()) {
            bgImageView.setBackgroundColor(getResources().getColor(R.color.color_grey230));
        } else if (isWeekendCell()) {
            bgImageView.setBackgroundColor(getResources().getColor(R.color.color_grey246));
        } else {
            bgImageView.setBackgroundColor(getResources().getColor(R.color.color_tblRow2));
        }
    }

    public void setIsSingleCalendarInContainer(boolean isSingleCalendarInContainer) {
        this.isSingleCalendarInContainer= isSingleCalendarInContainer;
    }

    public void setupCalendarCell() {
        isEmptyCell =true;
        // The day index is position minus the offset, and an in-range index is shown one-based;
        // with offset 3, position 3 shows "1".
        if (position - offsetCalendarDayTo1stDayOfMonth >=0
                && position - offsetCalendarDayTo1stDayOfMonth < numberOfDaysInMonth) {
            isEmptyCell =false;
            dateLabel.setText(Integer.toString(position - offsetCalendarDayTo1stDayOfMonth +1));
        } else if (offsetCalendarDayTo1stDayOfMonth+ numberOfDaysInMonth > CALENDAR_COLS*CALENDAR_ROWS) {
            // days that overflow the grid wrap around into the first cells
            if ((offsetCalendarDayTo1stDayOfMonth+ numberOfDaysInMonth)%
                    (CALENDAR_COLS*CALENDAR_ROWS) > position) {
                // With offset 5 and 31 days the month needs 36 of 35 cells, and 36 % 35 = 1, so
                // only position 0 wraps and shows 35 - 5 + 0 + 1 = 31.
                isEmptyCell =false;
                dateLabel.setText(Integer.toString(CALENDAR_COLS * CALENDAR_ROWS - offsetCalendarDayTo1stDayOfMonth +position+1));
            } else {
                dateLabel.setText("");
            }
        } else {
            dateLabel.setText("");
        }

        isWeekendCell = false;
        // Weekend status depends only on the column, so empty cells in a weekend column are
        // flagged too.
        if (position%CALENDAR_COLS ==indexWeekendDay1 ||position%CALENDAR_COLS ==indexWeekendDay2 ) {
            isWeekendCell = true;
        }

        // With 5 rows, only position 34 is both in the last column and above 28, so this branch
        // picks the border for the bottom-right cell.
        if (position%CALENDAR_COLS == CALENDAR_COLS-1 && position>CALENDAR_COLS*(CALENDAR_ROWS -1) ) {
            bgImageView.setImageResource((isSingleCalendarInContainer)?
                    R.drawable.calendar_cell_border_01_end_vertical : R.drawable.calendar_cell_border_01_end_both);
        } else if (position%CALENDAR_COLS == CALENDAR_COLS -1) {
            bgImageView.setImageResource(R.drawable.calendar_cell_border_01_end_vertical);
        } else if (position >= CALENDAR_COLS*(CALENDAR_ROWS -1) ) {
            bgImageView.setImageResource((isSingleCalendarInContainer)? R.drawable.calendar_cell_border_01 : R.drawable.calendar_cell_border_01_end_horizontal);
        } else {
            bgImageView.setImageResource(R.drawable.calendar_cell_border_01);
        }


    }

    public void setGreenDotsCount(int count ,int redDotCount, int greyDotCount) {

        // Old dots are removed first, so repeated calls don't stack up. Each colour adds at most
        // one dot, in the order green, red, grey, whatever its count.
        viewDotImages.removeAllViews();

        int size = (int) GraphicsHelper.pxFromDp(getContext(),10);
        int marginSize= (int) GraphicsHelper.pxFromDp(getContext(),4);
        // shrink the dots so that three of them fit into the cell
        if (cellSize<(3*size+4*marginSize)) {
            // Four margins are reserved and the rest is split three ways; at density 1 with a 40
            // px cell, the check needs 46, so rest is 24 and each dot becomes 8.
            int rest =cellSize-4*marginSize;
            size=rest/3;
        }

        if (count>0) {
            ImageView imgDot= new ImageView(getContext());
            imgDot.setImageResource(R.drawable.calendar_event_marker_green_01);

            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(size,size);
            lp.setMargins(0,0,marginSize,0);
            viewDotImages.addView(imgDot,lp);
        }

        if (redDotCount>0) {
            ImageView imgDot= new ImageView(getContext());
            imgDot.setImageResource(R.drawable.calendar_event_marker_red_01);

            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(size,size);
            lp.setMargins(0,0,marginSize,0);
            viewDotImages.addView(imgDot,lp);
        }

        if (greyDotCount>0) {
            ImageView imgDot= new ImageView(getContext());
            imgDot.setImageResource(R.drawable.calendar_event_marker_grey_01);

            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(size,size);
            lp.setMargins(0,0,marginSize,0);
            viewDotImages.addView(imgDot,lp);
        }
    }

    public Date getDate() {
        // Empty cells have an empty label, so they yield null.
        if (dateLabel.getText().toString().equals("")) {
            return null;
        }
        // This is the same instance passed to setDate, so setting the day also changes the
        // caller's Calendar. Wrapped cells get the month of that Calendar.
        Calendar calendar= calendarSelectedMonth;
        calendar.set(Calendar.DAY_OF_MONTH,Integer.parseInt(dateLabel.getText().toString()));
        return calendar.getTime();
    }
}
