/*
 * Adds fragments to a container and clears the back stack when the new fragment should not be
 * reachable with Back.
 */
package com.selvovan.liveweatherradar.forecast.accurate.helpers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentHelper {

	public static void showFragment(Fragment fragment, boolean addToBackstack, String tag, FragmentManager fragmentManager, int containerId) {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.add(containerId, fragment, tag);

		// Without back-stack entry the history is cleared before this transaction commits, so Back
		// leaves the new screen and does not return to older ones.
		if (addToBackstack)
			ft.addToBackStack(tag);
		else
			clearBackStack(fragmentManager);

		ft.commit();
	}

	public static void clearBackStack(FragmentManager fragmentManager) {
		// popBackStack only queues a pop, so the count read here may not drop between iterations;
		// the inclusive pop with a null name below requests removal of every remaining entry.
		for (int i=0; i<fragmentManager.getBackStackEntryCount(); ++i) {
			fragmentManager.popBackStack();
		}

		// Pop everything, inclusive
		if (fragmentManager.getBackStackEntryCount()>0)
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

}
