package com.galberio.sappasportlog.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.views.utils.ThemeUtils;

/**
 * This activity allow to select or create exercises for a workout. The output intent will contain the selected exercise ids.
 */
public class ExerciseSelectorActivity extends FragmentActivity{
	
	/** LogCat tag */
	private static final String TAG = ExerciseSelectorActivity.class.getSimpleName();
	
	/** Sets the exludedExercises exercises ids. */
	public static final String EXTRA_EXCLUDED_EXERCISES = "ExerciseSelectorFragment.EXTRA_EXCLUDED_EXERCISES";
	
	/** Sets the checked exercises ids. */
	public static final String EXTRA_CHECKED_EXERCISES = "ExerciseSelectorFragment.EXTRA_CHECKED_EXERCISES";

	/** Sets if the create exercise button is visible or not. */
	public static final String EXTRA_ALLOWCREATE = "ExerciseSelectorFragment.EXTRA_ALLOWCREATE";
	
	/** Output extra: selected exercises ids*/
	public static final String OUTPUT_EXERCISE_IDS = "ExerciseSelectorActivity.OUTPUT_EXERCISE_IDS";
	
	/** String tag for EXERCISESSELECTOR fragment */
	private static final String EXERCISESSELECTOR_FRAGMENT = "ExerciseSelectorActivity.EXERCISESSELECTOR_FRAGMENT";

	/**
	 * Set the exercises is list allowing multiple exercises selection 
	 * @param context
	 * @param exludedExercises
	 * @return Intent to start ExerciseSelectorActivity
	 */
	public static Intent newInstance(Context context, int[] exludedExercises){
		// Delegates with creation and multiple selection both allowed and no extras to pass back,
		// so no checked exercises are preset.
		return newInstance(context,exludedExercises,true,true,null);
	}
	/**
	 * Read by the fragment with a default of true, so an intent without it allows multiple
	 * selection.
	 */
	public static final String EXTRA_MULTIPLE = "ExerciseSelectorFragment.EXTRA_MULTIPLE";

	/**
	 * Holds a caller Bundle that is passed back unchanged under OUTPUT_EXTRAS when the selection
	 * is confirmed.
	 */
	public static final String EXTRA_EXTRAS = "ExerciseSelectorFragmentEXTRA_EXTRAS";

	public static final String OUTPUT_EXTRAS = "ExerciseSelectorActivity.OUTPUT_EXTRAS";

	/**
	 * Set the exercises is list, if allowMultiple is true, we can select more than 1 exercise
	 * @param context
	 * @param excludeExercises
	 * @param allowCreation
	 * @return Intent to start ExerciseSelectorActivity
	 */
	public static Intent newInstance(Context context, int[] excludeExercises,
									 boolean allowCreation, boolean allowMultiple, Bundle extras) {
		// Unlike the overload taking checked exercises, this one never sets
		// EXTRA_CHECKED_EXERCISES, so nothing starts checked.
		Intent intent = new Intent(context,ExerciseSelectorActivity.class);
		intent.putExtra(EXTRA_EXCLUDED_EXERCISES, excludeExercises);
		intent.putExtra(EXTRA_ALLOWCREATE, allowCreation);
		intent.putExtra(EXTRA_MULTIPLE, allowMultiple);
		intent.putExtra(EXTRA_EXTRAS, extras);
		return intent;
	}
	/**
	 * Set the exercises in list and check the ckecked exercises
	 * @param context
	 * @param excludeExercises
	 * @param checkedExercises
	 * @param allowCreation
	 * @return Intent to start ExerciseSelectorActivity
	 */
	public static Intent newInstance(Context context, int[] excludeExercises,
			int[] checkedExercises, boolean allowCreation) {
		return newInstance(context,excludeExercises, checkedExercises, allowCreation,true);
	}

	/**
	 * Set the exercises in list and check the ckecked exercises
	 * @param context
	 * @param excludeExercises
	 * @param checkedExercises
	 * @param allowCreation
	 * @param allowMultiple
	 * @return New intent for the activity
	 */
	public static Intent newInstance(Context context, int[] excludeExercises,
			int[] checkedExercises, boolean allowCreation, boolean allowMultiple) {
		// This overload never sets EXTRA_EXTRAS, so the result carries a null OUTPUT_EXTRAS
		// bundle.
		Intent intent = new Intent(context,ExerciseSelectorActivity.class);
		intent.putExtra(EXTRA_EXCLUDED_EXERCISES, excludeExercises);
		intent.putExtra(EXTRA_CHECKED_EXERCISES, checkedExercises);
		intent.putExtra(EXTRA_ALLOWCREATE, allowCreation);
		intent.putExtra(EXTRA_MULTIPLE, allowMultiple);
		
		return intent;
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the window is created
		// with it.
		ThemeUtils.setTransparentThemeToActivity(this);
		super.onCreate(savedInstanceState);
		Log.d(TAG,"onCreate(" +  savedInstanceState + ")");
		setContentView(R.layout.exercisesselector);
		// After recreation the fragment manager restores the fragment itself; adding it again
		// would stack a second copy.
		if(savedInstanceState == null){
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// The whole intent extras Bundle becomes the fragment arguments, which is why the
			// fragment reads the activity's EXTRA_ keys.
			Fragment fragment = ExerciseSelectorFragment.newInstance(getIntent().getExtras());
			ft.replace(R.id.exercisesselector_fragment, fragment, EXERCISESSELECTOR_FRAGMENT);
			ft.commit();
			// Runs the commit immediately so the fragment is attached before onCreate returns.
			getSupportFragmentManager().executePendingTransactions();
		}
		
	}
}
