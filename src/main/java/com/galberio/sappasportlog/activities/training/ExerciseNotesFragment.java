/*
 * Overlay fragment that slides in from the right, shows an exercise name and its notes for
 * editing, and on OK hands the edited text to another fragment, then pops itself off the back
 * stack. newInstance packs the caller's bundle, return tag, target fragment id and keyboard flag
 * into the arguments. process reads them back and calls onExerciseNotesEdit on the fragment found
 * under that id. The soft keyboard is shown when the view is built, requested again once the
 * activity exists, and hidden before the result is delivered.
 */
package com.galberio.sappasportlog.activities.training;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galberio.sappasportlog.R;

public class ExerciseNotesFragment extends Fragment {
	private static final String TAG = ExerciseNotesFragment.class.getSimpleName();
	
	private static final String EXTRA_BUNDLE = "bundle";
	private static final String EXTRA_EXERCISENAME = "title";
	private static final String EXTRA_NOTES = "value";
	private static final String EXTRA_TAG = "tag";
	private static final String EXTRA_FRAGMENT_ID = "fragmentId";
	private static final String EXTRA_SHOWKEYBOARD = "showkeyboard";
	private EditText notesText;

	/**
	 * Implemented by the fragment whose id is passed to newInstance. It receives the full argument
	 * bundle, the caller's tag, the caller's own extras bundle and the edited text.
	 */
	public interface IExerciseNotesDialogListener {
		/**
		 * @param returnTag used to reconcile the result
		 */
		void onExerciseNotesEdit(Bundle requestData, String returnTag, Bundle extras, String notesText);
	}

	/**
	 * fragmentId must identify the listener fragment in the same FragmentManager. bundle is stored
	 * as-is and comes back as the extras argument of onExerciseNotesEdit.
	 */
	public static Fragment newInstance(String exerciseName, String notes, String tag, Bundle bundle, int fragmentId, boolean showKeyboard) {
		ExerciseNotesFragment fragment = new ExerciseNotesFragment();

		Bundle args = new Bundle();// creates a new bundle
		args.putBundle(EXTRA_BUNDLE, bundle); // preserves caller values
		args.putString(EXTRA_EXERCISENAME, exerciseName);
		args.putString(EXTRA_NOTES, notes);
		args.putString(EXTRA_TAG, tag); // put tag information in the calling fragment
		args.putBoolean(EXTRA_SHOWKEYBOARD, showKeyboard);
		args.putInt(EXTRA_FRAGMENT_ID, fragmentId);// note that calling getArguments will bring you the same bundle you created above.

		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("s33443r443f5666gfdfgd33fg334343cwertr", "sgfdbert34gfsgd");
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Entering uses slide_in_right and leaving uses slide_out_right. transit and nextAnim only
		// matter if loading fails and the superclass default is used instead.
		int animatorId = enter ? R.anim.slide_in_right : R.anim.slide_out_right;
		Animation animation;
		try {
			animation = AnimationUtils.loadAnimation(getActivity(), animatorId);
		} catch (Exception e) {
			Log.e(TAG, "Error onCreateAnimation", e);
			animation = super.onCreateAnimation(transit, enter, nextAnim);
		}
		
		return animation;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.training_exercisenotes_fragment, container, false);
		
		TextView exerciseNameText = (TextView)view.findViewById(android.R.id.text1);
		exerciseNameText.setText(getArguments().getString(EXTRA_EXERCISENAME));
		
		View blocker = view.findViewById(R.id.training_exercisenotes_blocker);
		// just block click events
		blocker.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
			}
		});
		
		View okBtn = view.findViewById(R.id.training_exercisenotes_okbutton);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOKClick();
			}
		});
		
		// Kept in a field because the keyboard methods and process read it after the view is
		// built.
		notesText = (EditText)view.findViewById(android.R.id.text2);
		notesText.setText(getArguments().getString(EXTRA_NOTES));
		
		boolean showKeyboard = getArguments().getBoolean(EXTRA_SHOWKEYBOARD);
		if (showKeyboard) {
			// Keyboard failures are only logged, so the editor still opens without a keyboard.
			try {
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(notesText, InputMethodManager.SHOW_IMPLICIT);
				notesText.requestFocus();
			} catch (Exception e) {
				Log.e(TAG, "Error showing keyboard", e);
			}
		}
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// This request runs without checking EXTRA_SHOWKEYBOARD.
		try {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(notesText, InputMethodManager.SHOW_IMPLICIT);
		} catch (Exception e) {
			Log.e(TAG, "Error showing keyboard", e);
		}
		
	}
	
	private void removeSoftKeyboard() {
		Log.d(TAG, "doCancel()");
		try {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(notesText.getWindowToken(), 0);
		} catch (Exception e) {
			Log.e(TAG, "Error removeSoftKeyboard", e);
		}
	}

	private void onOKClick() {
		Log.d(TAG, "onOKClick");
		
		process();
	}

	@Override
	public void onDestroy() {
		// Releases the EditText reference when the fragment is destroyed.
		notesText = null;
		super.onDestroy();
	}
	
	private void process() {
        // The keyboard is hidden first, while notesText still has a window token.
        removeSoftKeyboard();

        try {
        	Bundle args = getArguments();
        	// If the fragment does not implement IExerciseNotesDialogListener, the cast throws;
        	// the exception is caught and logged, and the pop below still runs.
        	IExerciseNotesDialogListener fragment = (IExerciseNotesDialogListener)getFragmentManager().findFragmentById(getArguments().getInt(EXTRA_FRAGMENT_ID));
        	if (fragment != null) {
        		fragment.onExerciseNotesEdit(args,
        				args.getString(EXTRA_TAG),
        				args.getBundle(EXTRA_BUNDLE),
        				notesText.getText().toString());
        	}
		} catch (Exception e) {
			Log.e(TAG, "Error process", e);
		}
        
		// The back-stack pop is attempted whether or not delivery succeeded, so OK closes the
		// editor in either case.
		try {
			getFragmentManager().popBackStack();
		} catch (Exception e) {
			Log.e(TAG, "error closing quick history", e);
		}
	}
}
