package com.selvovan.liveweatherradar.forecast.accurate.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selvovan.liveweatherradar.forecast.accurate.network.RequestType;
import com.selvovan.liveweatherradar.forecast.accurate.network.WeatherListener;

import java.util.List;

/**
 * Base activity extended by the app's screens. Tracks the current activity,
 * hides the soft keyboard on taps outside a focused text field and finishes
 * only once on back.
 */
public class BaseActivity extends AppCompatActivity implements Response.ErrorListener, WeatherListener
{

	/**
	 * Reset in onStop so that finishOnce works again after the activity returns to the foreground.
	 */
	private boolean finishRequested = false;

	@Override
	public void onError(RequestType requestType, int statusCode, String response)
	{

	}

	@Override
	public void onSuccess(RequestType requestType, String response, String url)
	{

	}

	@Override
	public void onErrorResponse(VolleyError error)
	{

	}



	/**
	 * Back always goes to finishOnce and reports the key as not handled; other keys go to the
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		boolean ret = false;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				finishOnce();
				break;
			default:
				ret = super.onKeyDown(keyCode, event);
				break;
		}
		return ret;
	}








	public Context getActivityContext()
	{
		return this;
	}





	/**
	 * Static reference set in onCreate and onResume and never cleared, so it can point at a
	 * destroyed activity.
	 */
	private static BaseActivity currentActivity;

	public static BaseActivity getCurrentActivity()
	{
		return currentActivity;
	}


	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Focus is captured before dispatch because the tap may move it; the keyboard is hidden
		// only when a text field had focus, a view still has it after the tap, and an ACTION_UP
		// lands outside its bounds.
		View view = getCurrentFocus();
		boolean ret = super.dispatchTouchEvent(ev);

		if (view instanceof EditText && getCurrentFocus() != null)
		{
			View focusedView = getCurrentFocus();
			int scrcoords[] = new int[2];
			focusedView.getLocationOnScreen(scrcoords);
			// Converts the raw screen point into the coordinates of the view's parent so it can be
			// compared with getLeft and getTop.
			float x = ev.getRawX() + focusedView.getLeft() - scrcoords[0];
			float y = ev.getRawY() + focusedView.getTop() - scrcoords[1];

			if (ev.getAction() == MotionEvent.ACTION_UP
					&& (x < focusedView.getLeft() || x >= focusedView.getRight()
					|| y < focusedView.getTop() || y > focusedView.getBottom()))
			{
				try
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getWindow().getCurrentFocus()
							.getWindowToken(), 0);
				}
				catch (Exception e)
				{
				}
			}
		}
		return ret;
	}




	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Saved state is not passed on to the superclass
		super.onCreate(null);
		currentActivity = this;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		currentActivity = this;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			// Passes the result to every attached fragment, skipping null entries; failures are
			// ignored so the activity still receives it.
			List<Fragment> fragments = getSupportFragmentManager().getFragments();
			for (Fragment frag : fragments)
			{
				if (frag == null)
				{
					continue;
				}
				frag.onActivityResult(requestCode, resultCode, data);
			}
		}
		catch (Exception e)
		{
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		finishRequested = false;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Finishes the activity only if it has not previously requested to be finished
	 */
	protected synchronized void finishOnce()
	{
		// Repeated back presses before onStop call super.finish only once.
		if (!finishRequested)
		{
			finishRequested = true;
			super.finish();
		}
	}
}
