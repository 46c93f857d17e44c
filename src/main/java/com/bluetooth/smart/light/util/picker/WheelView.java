/*
 * Draws visibleItems rows of adapter text centred on currentItem and turns vertical drags into
 * whole-row steps. setCurrentItem is the single place that wraps or clamps the index, and both
 * setAdapter and the touch handler go through it, so currentItem stays inside the items once an
 * adapter with items is set. Size, row spacing and baselines all follow from TEXT_SIZE, and each
 * draw reads the adapter afresh.
 */
package com.bluetooth.smart.light.util.picker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A wheel of the adapter's items with the current one in the middle, drawn in TEXT_SIZE pixels.
 * Dragging up or down moves the current item one row per item height; a cyclic wheel wraps
 * around, another stops at its ends.
 */
public class WheelView extends View {

	/**
	 * Public and writable; row height, measured width and drawn text size all follow from it at
	 * the next measure or draw.
	 */
	public int TEXT_SIZE = 54;
	private WheelAdapter adapter;
	private boolean isCyclic;
	private int visibleItems = 5;
	/**
	 * May hold an unchecked index while no adapter is set; setAdapter passes it through
	 * setCurrentItem again.
	 */
	private int currentItem;
	/**
	 * The point from which rows are counted; it moves by whole rows only, so short drags add up.
	 */
	private float lastTouchY;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WheelView(Context context) {
		super(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		setCurrentItem(currentItem);
		requestLayout();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	/**
	 * Before an adapter is set the index is only kept; with one, it is wrapped or clamped to its
	 * items.
	 */
	public void setCurrentItem(int index) {
		if (adapter != null && adapter.getItemsCount() > 0) {
			int count = adapter.getItemsCount();
			// With 12 items, -1 wraps to ((-1 % 12) + 12) % 12 = 11 on a cyclic wheel and is
			// clamped to 0 on another; 15 becomes 3 or 11.
			index = isCyclic ? ((index % count) + count) % count : Math.max(0, Math.min(index, count - 1));
		}
		currentItem = index;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	private int getItemHeight() {
		// At 54 this is 81 pixels; integer division drops any half pixel, so 55 gives 82.
		return TEXT_SIZE * 3 / 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without an adapter two characters are assumed.
		int length = adapter != null ? adapter.getMaximumLength() : 2;
		// About 0.7 of the text size per character plus one spare: length 2 at 54 gives (int)(54 *
		// 3 * 0.7) = 113, and resolveSize then keeps it within the parent's limits.
		int width = resolveSize((int) (TEXT_SIZE * (length + 1) * 0.7f), widthMeasureSpec);
		int height = resolveSize(getItemHeight() * visibleItems, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn with no adapter or no items, which also keeps the modulo below from
		// dividing by zero.
		if (adapter == null || adapter.getItemsCount() == 0) return;
		int count = adapter.getItemsCount();
		int itemHeight = getItemHeight();
		float centerY = getHeight() / 2f;
		paint.setTextSize(TEXT_SIZE);
		paint.setTextAlign(Paint.Align.CENTER);
		// Rows run from -visibleItems/2 to visibleItems/2: 5 gives -2..2, and 4 also gives five
		// rows because both halves round to 2.
		for (int row = -visibleItems / 2; row <= visibleItems / 2; row++) {
			int index = currentItem + row;
			if (isCyclic) {
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				// On a non-cyclic wheel, rows past either end are left blank.
				continue;
			}
			paint.setColor(row == 0 ? Color.BLACK : Color.GRAY);
			// Row centres sit itemHeight apart around the middle; adding a third of the text size
			// lowers the baseline so the glyphs look centred on their row.
			float baseline = centerY + row * itemHeight + TEXT_SIZE / 3f;
			canvas.drawText(adapter.getItem(index), getWidth() / 2f, baseline, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = event.getY();
			// Stops a scrolling parent from taking over the drag once it has started here.
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// Dragging upward gives a positive count and later items: 170 pixels up with 81-pixel
			// rows is 2 rows; the cast truncates toward zero, so less than a row changes nothing
			// yet.
			int rows = (int) ((lastTouchY - event.getY()) / getItemHeight());
			if (rows != 0) {
				setCurrentItem(currentItem + rows);
				// Only the rows used are taken off, so the 8 pixels left over from the example
				// carry into the next move.
				lastTouchY -= rows * getItemHeight();
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
