/*
 * Stand-in for the controller of the project's modified DragSortListView, which no registry
 * serves. Written from the project's callers: installed as the list's OnTouchListener, it reads
 * the gestures on the list's rows.
 * - Sort (when enabled): a row is dragged by the view with the drag handle id. In the ON_DOWN mode
 *   the drag starts as soon as the handle is touched; in any other mode (the callers pass 1) it
 *   starts once the finger on the handle has moved vertically past the touch slop, so taps and
 *   long presses still reach the list. The row follows the finger and, on release, the list
 *   reports drop(from, to) with the position of the row under the finger.
 * - Remove (when enabled): a row touched anywhere and moved horizontally past the touch slop is
 *   swiped. It moves by the finger's distance divided by the list's horizontal drag factor. With a
 *   max remove distance (in dp) the row stops at that distance, and reaching it counts as a swipe;
 *   with -1 the row is not stopped and the swipe counts once the row has moved a fifth of its
 *   width. On release a counted swipe is reported as remove(which, set), set being true to the
 *   right; the row is always put back.
 */
package com.mobeta.android.dslv;

import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

public class DragSortController implements View.OnTouchListener {
	private static final String TAG = DragSortController.class.getSimpleName();

	/**
	 * Drag init mode: a drag starts when the drag handle is touched.
	 */
	public static final int ON_DOWN = 0;

	private static final int IDLE = 0;
	private static final int SORTING = 1;
	private static final int SWIPING = 2;

	private final DragSortListView mDslv;
	private final int mTouchSlop;

	private int mDragHandleId;
	private int mDragInitMode = ON_DOWN;
	private boolean mSortEnabled = true;
	private boolean mRemoveEnabled = false;
	private int mMaxRemoveDistance = -1;

	private int mState = IDLE;
	// List position (headers included) and view of the row touched, or -1 and null.
	private int mPosition = -1;
	private View mRow;
	private boolean mOnHandle;
	private float mDownX;
	private float mDownY;

	public DragSortController(DragSortListView dslv) {
		mDslv = dslv;
		mTouchSlop = ViewConfiguration.get(dslv.getContext()).getScaledTouchSlop();
	}

	public void setDragHandleId(int id) {
		mDragHandleId = id;
	}

	/**
	 * Any mode but ON_DOWN starts once the finger passes the slop, so the library's ON_LONG_PRESS
	 * (2) does not wait for a long press here.
	 */
	public void setDragInitMode(int mode) {
		mDragInitMode = mode;
	}

	public void setSortEnabled(boolean enabled) {
		mSortEnabled = enabled;
	}

	public void setRemoveEnabled(boolean enabled) {
		mRemoveEnabled = enabled;
	}

	/**
	 * In dp; -1 for no limit.
	 */
	public void setMaxRemoveDistance(int distance) {
		mMaxRemoveDistance = distance;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				stopDrag();
				mDownX = x;
				mDownY = y;
				mPosition = rowPositionAt((int) x, (int) y);
				mRow = mPosition < 0 ? null : mDslv.getChildAt(mPosition - mDslv.getFirstVisiblePosition());
				mOnHandle = mRow != null && isOnHandle((int) x, (int) y);
				if (mDragInitMode == ON_DOWN && mSortEnabled && mOnHandle) {
					start(SORTING, ev);
					return true;
				}
				return false;
			case MotionEvent.ACTION_MOVE:
				if (mState == IDLE && mRow != null) {
					float dx = Math.abs(x - mDownX);
					float dy = Math.abs(y - mDownY);
					if (mSortEnabled && mOnHandle && dy > mTouchSlop && dy >= dx) {
						start(SORTING, ev);
					} else if (mRemoveEnabled && dx > mTouchSlop && dx > dy) {
						start(SWIPING, ev);
					}
				}
				if (mState == SORTING) {
					mRow.setTranslationY(y - mDownY);
				} else if (mState == SWIPING) {
					mRow.setTranslationX(swipeOffset(x));
				}
				return mState != IDLE;
			case MotionEvent.ACTION_UP:
				if (mState == IDLE) {
					return false;
				}
				finish(x, y);
				return true;
			case MotionEvent.ACTION_CANCEL:
				if (mState == IDLE) {
					return false;
				}
				stopDrag();
				return true;
		}
		return mState != IDLE;
	}

	/**
	 * Puts a dragged or swiped row back where it was, without reporting anything.
	 */
	void stopDrag() {
		if (mState != IDLE) {
			mRow.setTranslationX(0);
			mRow.setTranslationY(0);
			mRow.setAlpha(1f);
			mState = IDLE;
		}
	}

	private void start(int state, MotionEvent ev) {
		Log.d(TAG, "start " + (state == SORTING ? "drag" : "swipe") + " of position " + mPosition);
		mState = state;
		// The list drops any press, long press or scroll it had begun for this touch, and the
		// parents leave the rest of the gesture to the list.
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		mDslv.onTouchEvent(cancel);
		cancel.recycle();
		ViewParent parent = mDslv.getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(true);
		}
		if (mDslv.isChangeAlpha()) {
			mRow.setAlpha(0.5f);
		}
	}

	private void finish(float x, float y) {
		int headers = mDslv.getHeaderViewsCount();
		if (mState == SORTING) {
			// Put back first, so the row's own place is measured without the drag's offset.
			stopDrag();
			int to = rowPositionBelow((int) y);
			Log.d(TAG, "drop " + mPosition + " -> " + to);
			mDslv.drop(mPosition - headers, to - headers);
		} else {
			float offset = swipeOffset(x);
			float limit = removeLimit();
			stopDrag();
			if (Math.abs(offset) >= limit) {
				Log.d(TAG, "remove " + mPosition + (offset > 0 ? " to the right" : " to the left"));
				mDslv.remove(mPosition - headers, offset > 0);
			}
		}
	}

	private float swipeOffset(float x) {
		float offset = (x - mDownX) / mDslv.getHorizDragFactor();
		if (mMaxRemoveDistance >= 0) {
			float limit = removeLimit();
			offset = Math.max(-limit, Math.min(limit, offset));
		}
		return offset;
	}

	private float removeLimit() {
		if (mMaxRemoveDistance >= 0) {
			return DpUtils.dp(mDslv.getResources(), mMaxRemoveDistance);
		}
		return mRow.getWidth() / 5f;
	}

	/**
	 * The list position of the adapter item (not a header or footer) at the point, or -1.
	 */
	private int rowPositionAt(int x, int y) {
		int position = mDslv.pointToPosition(x, y);
		if (position < mDslv.getHeaderViewsCount()
				|| position >= mDslv.getCount() - mDslv.getFooterViewsCount()) {
			return -1;
		}
		return position;
	}

	/**
	 * The list position of the adapter item at height y: the first shown row whose bottom is below
	 * y (the last one when none is), kept within the adapter's items.
	 */
	private int rowPositionBelow(int y) {
		int first = mDslv.getFirstVisiblePosition();
		int count = mDslv.getChildCount();
		int position = first + count - 1;
		for (int i = 0; i < count; i++) {
			if (y < mDslv.getChildAt(i).getBottom()) {
				position = first + i;
				break;
			}
		}
		int min = mDslv.getHeaderViewsCount();
		int max = mDslv.getCount() - mDslv.getFooterViewsCount() - 1;
		return Math.max(min, Math.min(max, position));
	}

	private boolean isOnHandle(int x, int y) {
		View handle = mRow.findViewById(mDragHandleId);
		if (handle == null) {
			return false;
		}
		Rect rect = new Rect();
		handle.getDrawingRect(rect);
		mDslv.offsetDescendantRectToMyCoords(handle, rect);
		return rect.contains(x, y);
	}
}
