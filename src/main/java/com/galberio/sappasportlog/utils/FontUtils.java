package com.galberio.sappasportlog.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class FontUtils {

	private static final String LCD_FONT = "fonts/lcd.ttf";

	/**
	 * Loaded once from the assets and shared by every view that shows it.
	 */
	private static Typeface lcdTypeface;

	public static void setLCDFont(Context context, TextView textView) {
		// Created on the first call; later calls reuse it, whatever context they pass.
		if (lcdTypeface == null) {
			lcdTypeface = Typeface.createFromAsset(context.getAssets(), LCD_FONT);
		}
		textView.setTypeface(lcdTypeface);
	}
}
