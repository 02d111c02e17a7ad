/*
 * Authentication screen host: it reads the requester key from the launching intent and enables the
 * Up arrow. Back with key 16 records the show_user_auth flag, launches the next activity after the
 * splash and finishes; Up just finishes.
 */
package com.mm.views.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.mm.views.R;
import app.core.AppPreferences;
import app.helper.LauncherHelper;
import com.mm.views.ui.BaseActivity;

/**
 * <b>A class to display a user authentication screen.</b>
 */

public class UserAuthActivity extends BaseActivity
{
	private int requestKey;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_auth);

		// Defaults to -1 when the extra is missing, so only a caller that passes 16 gets the
		// special back handling.
		requestKey = getIntent().getIntExtra("com.mm.views.UserAuthFragment#keyRequester", -1);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
		{
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())
		{
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (requestKey == 16)
			{
				// commit writes synchronously, so the flag is saved before the next activity
				// launches; super.onKeyDown still runs afterwards.
				AppPreferences.getPreferences().edit().putBoolean("show_user_auth", true).commit();

				LauncherHelper.launchNextActivityAfterSplash(UserAuthActivity.this);

				finish();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
}
