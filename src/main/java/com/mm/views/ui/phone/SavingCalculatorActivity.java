package com.mm.views.ui.phone;

import android.os.Bundle;
import android.view.KeyEvent;

import com.mm.views.R;
import com.mm.views.ui.BaseActivity;

/**
 * <b>Screen hosting the saving calculator layout.</b>
 */
public class SavingCalculatorActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_saving_calculator);
	}

	// Swallows the search key and a long press on the menu key.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first search press is consumed; repeats from a held key fall through to
		// BaseActivity.
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
		{
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())
		{
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
}
