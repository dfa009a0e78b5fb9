package com.galberio.sappasportlog.views.utils;

import com.galberio.sappasportlog.persistence.entities.ExerciseSet;

import java.util.Comparator;

/**
 * Comparator that compares exercise sets by their measure. If both measures are present, the one with the unit
 * earlier in the alphabet appears first. Sets with a measure come before sets without one, and sets without a
 * measure are equal.
 */
public class ExerciseSetsComparator implements Comparator<ExerciseSet> {

    /**
     * Compares units case-insensitively when both sets have a measure; a set with a measure precedes
     * one without, and two sets without a measure compare as 0.
     */
    @Override
    public int compare(ExerciseSet lhs, ExerciseSet rhs) {
        int res = 0;
        
        if (lhs.getMeasure() != null && rhs.getMeasure() != null) {
            // unit that comes earlier in the alphabet first
            res = String.CASE_INSENSITIVE_ORDER.compare(lhs.getMeasure().getUnit(), rhs.getMeasure().getUnit());
        } else if (lhs.getMeasure() != null || rhs.getMeasure() != null) {
            // sets with a measure come before sets without one
            res = lhs.getMeasure() != null ? -1 : 1;
        }
        
        return res;
    }

}
