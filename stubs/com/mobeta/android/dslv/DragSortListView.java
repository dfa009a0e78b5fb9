/*
 * Stand-in for the project's modified DragSortListView, which no registry serves.
 * Written from the project's callers: a ListView that reports a finished drag of a row as
 * drop(from, to) and a finished horizontal swipe of a row as remove(which, set), set being true
 * for a swipe to the right. The gestures themselves are read by the DragSortController that the
 * callers install both as the list's OnTouchListener and as its float view manager; the list keeps
 * the listeners and the settings the controller reads. Positions given to the listeners count the
 * adapter's items only, without the list's header views.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

public class DragSortListView extends ListView {

	/**
	 * Called when a dragged row is released: from is its old position, to the position it was
	 * dropped on (the same position when it was put back where it was).
	 */
	public interface DropListener {
		void drop(int from, int to);
	}

	/**
	 * Called when a row has been swiped far enough: set is true for a swipe to the right, false for
	 * a swipe to the left.
	 */
	public interface RemoveListener {
		void remove(int which, boolean set);
	}

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private DragSortController mFloatViewManager;
	private float mHorizDragFactor = 1f;
	private boolean mChangeAlpha = true;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}

	/**
	 * The controller that moves the dragged or swiped row; a row it still holds is put back when
	 * the adapter is replaced.
	 */
	public void setFloatViewManager(DragSortController manager) {
		mFloatViewManager = manager;
	}

	/**
	 * A swiped row moves by the finger's horizontal distance divided by this factor (1 by default),
	 * so a larger factor asks for a longer swipe.
	 */
	public void setHorizDragFactor(float factor) {
		mHorizDragFactor = factor;
	}

	/**
	 * Whether a dragged or swiped row is drawn half transparent while it moves (true by default).
	 */
	public void setChangeAlpha(boolean changeAlpha) {
		mChangeAlpha = changeAlpha;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mFloatViewManager != null) {
			mFloatViewManager.stopDrag();
		}
		super.setAdapter(adapter);
	}

	float getHorizDragFactor() {
		return mHorizDragFactor;
	}

	boolean isChangeAlpha() {
		return mChangeAlpha;
	}

	void drop(int from, int to) {
		if (mDropListener != null) {
			mDropListener.drop(from, to);
		}
	}

	void remove(int which, boolean set) {
		if (mRemoveListener != null) {
			mRemoveListener.remove(which, set);
		}
	}
}
