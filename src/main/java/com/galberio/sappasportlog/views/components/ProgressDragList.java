/*
 * Drag-sort list that switches between two empty views: a progress view while no adapter is set
 * and a remembered plain empty view when the adapter has no rows. keepEmptyView records the
 * current empty view unless it is the progress one, and setCurrentEmptyView hides the old view
 * before swapping.
 */
package com.galberio.sappasportlog.views.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ListAdapter;

import com.mobeta.android.dslv.DragSortListView;

public class ProgressDragList extends DragSortListView {

	public ProgressDragList(final Context context, final AttributeSet attrs) {
		super(context, attrs);

	}

	/**
	 * The last empty view set from outside, recorded in updateView and setAdapter.
	 */
	private View emptyView;

	public void updateView() {
		keepEmptyView();
		setCurrentEmptyView(emptyViewProgress != null ? emptyViewProgress
				: emptyView);
	}

	@Override
	public void setAdapter(final ListAdapter adapter) {
		final boolean adapterWasNull = getAdapter() == null;
		keepEmptyView();

		// Example: setAdapter(null) shows the progress view; a later adapter with 3 rows, arriving
		// while none was set, fades the list in and the empty view out.
		super.setAdapter(adapter);
		if (adapter == null || adapter.getCount() <= 0) {
			if (adapter == null) {
				setCurrentEmptyView(emptyViewProgress);
			} else {
				setCurrentEmptyView(emptyView);
			}
		} else {
			if (adapterWasNull) {
				startAnimation(AnimationUtils.loadAnimation(getContext(),
						android.R.anim.fade_in));
				if (getEmptyView() != null) {
					getEmptyView().startAnimation(
							AnimationUtils.loadAnimation(getContext(),
									android.R.anim.fade_out));
				}
			}
		}
	}

	private void keepEmptyView() {
		if (getEmptyView() != null && getEmptyView() != emptyViewProgress) {
			emptyView = getEmptyView();
		}
	}

	private void setCurrentEmptyView(final View view) {
		if (getEmptyView() != view) {
			if (getEmptyView() != null) {
				// AdapterView toggles only the registered empty view's visibility, so the replaced
				// one is hidden here.
				getEmptyView().setVisibility(View.GONE);
			}
			setEmptyView(view);
		}
	}

	private View emptyViewProgress;

	public View getEmptyViewProgress() {
		return emptyViewProgress;
	}

	public void setEmptyViewProgress(final View emptyViewProgress) {
		this.emptyViewProgress = emptyViewProgress;
	}
}
