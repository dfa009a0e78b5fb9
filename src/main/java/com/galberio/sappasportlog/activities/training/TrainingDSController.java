/*
 * Sets up DragSortController so list rows are dragged by their child view with id
 * android.R.id.icon1.
 */
package com.galberio.sappasportlog.activities.training;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

public class TrainingDSController extends DragSortController {
    DragSortListView mDslv;

    public TrainingDSController(DragSortListView dslv) {
        super(dslv);

        setDragHandleId(android.R.id.icon1);
        mDslv = dslv;
    }
}
