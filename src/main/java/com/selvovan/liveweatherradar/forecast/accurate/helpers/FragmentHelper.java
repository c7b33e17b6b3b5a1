package com.selvovan.liveweatherradar.forecast.accurate.helpers;

import android.support.v4.app.i;
import android.support.v4.app.n;
import android.support.v4.app.t;

/**
 * Static helpers that put a fragment into a container, either on the back stack or after clearing
 * it.
 */
public class FragmentHelper {

	public static void showFragment(i fragment, boolean addToBackstack, String tag, n fragmentManager, int containerId) {
		t ft = fragmentManager.a();
		ft.a(containerId, fragment, tag);

		// Adding without the back stack first empties it, so Back cannot return to an earlier
		// screen.
		if (addToBackstack)
			ft.a(tag);
		else
			clearBackStack(fragmentManager);

		ft.c();
	}

	public static void clearBackStack(n fragmentManager) {
		// Size is re-read on each pass while entries are popped, so this loop may stop early; the
		// inclusive pop below removes whatever is left.
		for (int i=0; i<fragmentManager.d(); ++i) {
			fragmentManager.c();
		}

		// Pop everything, inclusive
		if (fragmentManager.d()>0)
			fragmentManager.a(null, 1);
	}

}
