package com.garvefen.mobipower.slidingmenu.lib.app;

import android.view.View;
import android.view.ViewGroup;

import com.garvefen.mobipower.slidingmenu.lib.SlidingMenu;

/**
 * Contract for activities that host a SlidingMenu. The menu lives in the behind view, and the
 * activity's content slides over it. showContent closes the menu, showMenu and showSecondaryMenu
 * open it to either side, and toggle switches between open and closed.
 */
public interface SlidingActivityBase {

	/**
	 * Set the behind view content to an explicit view. This view is placed
	 * directly into the behind view 's view hierarchy. It can itself be a
	 * complex view hierarchy.
	 * 
	 * @param view
	 *            The desired content to display.
	 * @param layoutParams
	 *            Layout parameters for the view.
	 */
	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);

	/**
	 * Set the behind view content to an explicit view. This view is placed
	 * directly into the behind view's view hierarchy. It can itself be a
	 * complex view hierarchy.
	 * 
	 * @param view
	 *            The desired content to display.
	 */
	public void setBehindContentView(View view);

	/**
	 * Set the behind view content to the data from a resource.
	 * 
	 * @param resID
	 *            The resource ID of the content of the behind view.
	 */
	public void setBehindContentView(int resID);

	/**
	 * @return The current SlidingView.
	 */
	public SlidingMenu getSlidingMenu();

	/**
	 * Toggle the SlidingView. If it is open, it will be closed, and vice versa.
	 */
	public void toggle();

	/**
	 * Close the SlidingView.
	 */
	public void showContent();

	/**
	 * Open the SlidingView.
	 */
	public void showMenu();

	/**
	 * Open the SlidingView to the secondary menu.
	 */
	public void showSecondaryMenu();

	/**
	 * Sets whether the action bar slides together with the content.
	 * 
	 * @param b
	 *            true to let the action bar slide.
	 */
	public void setSlidingActionBarEnabled(boolean b);

	
}
