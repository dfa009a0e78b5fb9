/*
 * Drag-sort controller that drags rows by their android.R.id.icon1 handle and can switch the
 * maximum remove distance between a fixed 56 and -1.
 */
package com.galberio.sappasportlog.activities.training;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

public class ExerciseWithSupersetController extends DragSortController {
    DragSortListView mDslv;

	public ExerciseWithSupersetController(DragSortListView dslv) {
    	super(dslv);
        setDragHandleId(android.R.id.icon1);
        mDslv = dslv;
	}

	public void setFixedRemoveDistance(boolean isFixed) {
		final int epsilonDP = 56;
        setMaxRemoveDistance(isFixed ? epsilonDP : -1);
	}
}
