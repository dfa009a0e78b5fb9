/*
 * Single-method callback taking an int id and a long timestamp.
 */
package com.galberio.sappasportlog.views.components;

public interface ImeActionListener {
	public void onImeAction(int id, long timestamp);
}
