/*
 * Shows the account form layout and handles only the Up button, which cancels. Up sets
 * RESULT_CANCELED and finishes, then still passes the item on to the superclass.
 */
package com.mm.views.ui.phone;

import android.os.Bundle;
import android.view.MenuItem;

import com.mm.views.R;
import com.mm.views.ui.BaseActivity;

/**
 * <b>Screen hosting the create-account form (CreateAccountFragment).</b> It finishes with
 * RESULT_OK once the account is made and the session stored.
 */
public class CreateUserAccountActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_auth);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			// The caller can tell a sign-up that was abandoned with Up apart from RESULT_OK.
			setResult(RESULT_CANCELED);

			finish();
		}

		return super.onOptionsItemSelected(item);
	}
}
