/*
 * List view that switches between a progress empty view, shown while no adapter is set, and the
 * last plain empty view, shown when the adapter has no rows; a first non-empty adapter fades the
 * list in and the empty view out.
 */
package com.galberio.sappasportlog.views.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ProgressList extends ListView {

	public ProgressList(final Context context, final AttributeSet attrs) {
		super(context, attrs);

	}

	/**
	 * The last empty view set from outside, recorded in updateView and setAdapter.
	 */
	private View emptyView;

	public ProgressList(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
	}

	public void updateView() {
		keepEmptyView();
		// Shows the progress view whenever one is set, otherwise the remembered empty view;
		// keepEmptyView first saves a plain empty view set from outside.
		setCurrentEmptyView(emptyViewProgress != null ? emptyViewProgress
				: emptyView);
	}

	@Override
	public void setAdapter(final ListAdapter adapter) {
		final boolean adapterWasNull = getAdapter() == null;
		keepEmptyView();

		super.setAdapter(adapter);
		if (adapter != null && adapter.getCount() > 0) {

			if (adapterWasNull) {
				startAnimation(AnimationUtils.loadAnimation(getContext(),
						android.R.anim.fade_in));
				if (getEmptyView() != null) {
					getEmptyView().startAnimation(
							AnimationUtils.loadAnimation(getContext(),
									android.R.anim.fade_out));
				}
			}
		} else if (adapter == null) {
			setCurrentEmptyView(emptyViewProgress);
		} else {
			// Adapter present but with 0 rows, so the remembered plain empty view is shown instead
			// of the progress view.
			setCurrentEmptyView(emptyView);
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
				// Hidden because AdapterView manages only the registered empty view's visibility.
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
