/*
 * Callback given a WheelView with its previous and new values.
 */
package com.garvefen.mobipower.view;

public interface OnWheelChangedListener {
	
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
