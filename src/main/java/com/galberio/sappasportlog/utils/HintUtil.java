package com.galberio.sappasportlog.utils;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class HintUtil {

	private static final String TAG = HintUtil.class.getSimpleName();

	/**
	 * Shows in the container the first hint of the list that is due (SharedPrefsUtils.isShowHint
	 * counts the calls). Tapping the hint removes it and marks it as seen, so it is not shown
	 * again until the hints are reset in the settings. A hint already in the container is not
	 * added again.
	 */
	public static void showHint(final Activity activity, List<HintUnit> hints, int containerId) {
		final ViewGroup container = (ViewGroup) activity.findViewById(containerId);
		if (container == null) {
			return;
		}
		for (final HintUnit hint : hints) {
			if (container.findViewWithTag(hint.prefKey) != null) {
				return;
			}
			if (SharedPrefsUtils.isShowHint(activity, hint.prefKey, hint.maxTimes)) {
				Log.d(TAG, "showHint(" + hint.prefKey + ")");
				final View hintView = activity.getLayoutInflater().inflate(hint.layoutResId, container, false);
				hintView.setTag(hint.prefKey);
				hintView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						container.removeView(hintView);
						if (container.getChildCount() == 0) {
							container.setVisibility(View.GONE);
						}
						SharedPrefsUtils.setShowHint(activity, hint.prefKey, true);
					}
				});
				container.addView(hintView);
				container.setVisibility(View.VISIBLE);
				return;
			}
		}
	}
}
