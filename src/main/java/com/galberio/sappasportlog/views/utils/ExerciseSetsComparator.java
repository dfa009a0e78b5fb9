package com.galberio.sappasportlog.views.utils;

import com.galberio.sappasportlog.persistence.entities.ExerciseSet;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Comparator that compares exercise sets by their measure. If both measures are present, the one with the unit
 * earlier in the alphabet appears first. Otherwise both are equal.
 */
public class ExerciseSetsComparator implements Comparator<ExerciseSet> {

    /**
     * Returns 0 unless both sets have a measure. It is not symmetric for equal units and returns 1
     * for either order, so it breaks the Comparator contract for equal units.
     */
    @Override
    public int compare(ExerciseSet lhs, ExerciseSet rhs) {
        int res = 0;
        
        if (lhs.getMeasure() != null && rhs.getMeasure() != null) {
            // unit that comes earlier in the alphabet first
            String[] units = {lhs.getMeasure().getUnit(), rhs.getMeasure().getUnit()};
            Arrays.sort(units, String.CASE_INSENSITIVE_ORDER);
            
            // Identity comparison with == is intended: it checks which of the two String objects
            // was sorted first, and is not a comparison by value.
            res = units[0] == (lhs.getMeasure().getUnit()) ? -1 : 1;
        }
        
        return res;
    }

}
