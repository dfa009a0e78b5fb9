package com.galberio.sappasportlog.views.utils;

import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

public class EditTextUtil {
    
    private static final String TAG = EditTextUtil.class.getSimpleName();
    /**
     * Prefixed with name so that several instances can share one Bundle.
     */
    private static final String SAVED_TEXT = "save_text";    
    private CharSequence savedText;
    private final String name;
    
    public EditTextUtil(String name) {
        this.name = name;
    }
    
    
    public void loadState(Bundle savedInstanceState) {
        // try to load last state
        if (savedInstanceState != null) {
            try {
                savedText = savedInstanceState.getCharSequence(name + SAVED_TEXT);
                
            } catch (Exception e) {
                Log.d(TAG, "Error loading edit text state", e);
            }
        }
    }
    
    /**
     * Saves the text of the view, or the previously loaded text if the view is <code>null</code>.
     */
    public void saveState(EditText view, Bundle outState) {
        try {

            if (view != null) {
                // Stored as a plain String copy, so no spans or live Editable are kept in the
                // Bundle.
                CharSequence t = view.getText().toString();
                outState.putCharSequence(name + SAVED_TEXT, t);
                
            } else {
                // use already saved in case not initialized
                outState.putCharSequence(name + SAVED_TEXT, savedText);            
            }

        } catch (Exception e) {
            Log.d(TAG, "Error saving edit text state", e);
        }
    } 

    /**
     * Releases references to free memory on destroy.
     */
    public void dispose() {
        savedText = null;
    }

    /**
     * Applies the saved state to the view.
     */
    public CharSequence apply(EditText view) {
        if (view != null) {
            try {
                view.setText(savedText);
                
                return savedText;
            } catch (Exception e) {
                Log.d(TAG, "error applying edit text state", e);
            }
        }
        
        return "";
    }
}
