package com.obdetra.androidphone.CustomObjects.DragableSortListView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.obdetra.androidphone.R;

/**
 * A list whose rows can be reordered by dragging. A drag starts when a row is pressed on its
 * visible drag handle (the view with id drag_handle, which the cells show only while editing).
 * While dragging, a picture of the row follows the finger and a line marks the drop place; on
 * release the drop listener gets the row's old and new position (nothing when they are equal).
 * The list itself is not reordered here.
 */
public class DragSortListView extends ListView {

	public interface DropListener {
		public void drop(int from, int to);
	}

	private DropListener dropListener;
	private boolean dragEnabled = true;
	private int dragFrom = INVALID_POSITION;
	private int dragTo;
	private Bitmap dragBitmap;
	private float dragTouchOffsetY;
	private float dragX;
	private float dragY;
	private final Paint dragPaint = new Paint();
	private final Paint linePaint = new Paint();

	public DragSortListView(Context context) {
		super(context);
		commonInit();
	}

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}

	private void commonInit() {
		dragPaint.setAlpha(180);
		linePaint.setColor(0xff3399ff);
		linePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
		if (!enabled)
			stopDrag(false);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY()))
			return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom == INVALID_POSITION)
			return super.onTouchEvent(ev);

		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				dragY = ev.getY();
				int edge = getHeight() / 6;
				if (dragY < edge)
					scrollListBy(-(int) ((edge - dragY) / 4 + 1));
				else if (dragY > getHeight() - edge)
					scrollListBy((int) ((dragY - getHeight() + edge) / 4 + 1));
				updateDropPosition();
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				dragY = ev.getY();
				updateDropPosition();
				stopDrag(true);
				break;
			case MotionEvent.ACTION_CANCEL:
				stopDrag(false);
				break;
		}
		return true;
	}

	private boolean startDrag(int x, int y) {
		if (!dragEnabled || getAdapter() == null)
			return false;
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION)
			return false;
		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = row == null ? null : row.findViewById(R.id.drag_handle);
		if (handle == null || !handle.isShown() || row.getWidth() == 0 || row.getHeight() == 0)
			return false;
		Rect handleRect = new Rect(0, 0, handle.getWidth(), handle.getHeight());
		offsetDescendantRectToMyCoords(handle, handleRect);
		if (x < handleRect.left || x > handleRect.right)
			return false;

		dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(dragBitmap));
		dragFrom = position;
		dragTo = position;
		dragTouchOffsetY = y - row.getTop();
		dragX = row.getLeft();
		dragY = y;
		if (getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(true);
		invalidate();
		return true;
	}

	/**
	 * The drop place is the row under the middle of the dragged picture, or the first or last row
	 * when that is above or below all rows.
	 */
	private void updateDropPosition() {
		int middle = (int) (dragY - dragTouchOffsetY + dragBitmap.getHeight() / 2);
		int position = pointToPosition(getWidth() / 2, middle);
		if (position == INVALID_POSITION && getChildCount() > 0)
			position = middle < getChildAt(0).getTop() ? getFirstVisiblePosition() : getLastVisiblePosition();
		if (position != INVALID_POSITION)
			dragTo = position;
	}

	private void stopDrag(boolean drop) {
		if (dragFrom == INVALID_POSITION)
			return;
		int from = dragFrom;
		dragFrom = INVALID_POSITION;
		dragBitmap.recycle();
		dragBitmap = null;
		invalidate();
		if (drop && from != dragTo && dropListener != null)
			dropListener.drop(from, dragTo);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragFrom == INVALID_POSITION)
			return;
		View target = getChildAt(dragTo - getFirstVisiblePosition());
		if (target != null && dragTo != dragFrom) {
			float lineY = dragTo < dragFrom ? target.getTop() : target.getBottom();
			canvas.drawLine(0, lineY, getWidth(), lineY, linePaint);
		}
		canvas.drawBitmap(dragBitmap, dragX, dragY - dragTouchOffsetY, dragPaint);
	}
}
