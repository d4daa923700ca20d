package com.ixravio.ion.security;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.ixravio.ion.log.Logger;

/**
 * This activity handles the reentry point and follow up logout processing.
 */
public class SSOLogoutActivity extends IonActivity
{
	private static final String TAG = SSOLogoutActivity.class.getSimpleName();
	public static final String LOGOUT_EXTRA = SSOLoginActivity.class.getName() + ".FOLLOWUP_URL";

	/**
	 * A boolean extra that controls the type of logout processing that will happen. When passed as true, only the client resources for this
	 * instance of the application will be terminated. When the flag is false, complete logout of both the client and server resources of the
	 * application will be performed. When not included, the flag is false by default.
	 */
	public static final String LOGOUT_EXTRA_CLIENT = SSOLoginActivity.class.getName() + ".LOGOUT_CLIENT";

	/**
	 * This is false on the first resume. It is read from the intent then, and acted on at the next
	 * resume, after the follow-up page returns, or at once when there is no follow-up page.
	 */
	private boolean doClientLogout = false;


	@Override
	protected void onStart()
	{
		Logger.d(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		Logger.d(TAG, "onResume");
		super.onResume();

		if (doClientLogout)
		{
			IonAuthnApplication.getInstance().getAuthenticationManager().logoutClientOnly(this);
			finish();
		}
		else
		{
			Intent intent = getIntent();

			if (intent != null)
			{
				String followupUrl = intent.getStringExtra(LOGOUT_EXTRA);
				// With a follow-up URL, a client-only logout waits for the resume after the page.
				doClientLogout = intent.getBooleanExtra(LOGOUT_EXTRA_CLIENT, false);
				// The intent is cleared so a later resume falls into the null branch and finishes,
				// instead of reopening the follow-up page.
				setIntent(null);

				if (followupUrl != null)
				{
					try
					{
						SSOLoginManager.finishLogout(this, followupUrl);
					}
					catch (ActivityNotFoundException e)
					{
						getDialogs().showChromeMissingError(null);
					}
				}
				else
				{
					// No page to wait for: the logout ends on this resume.
					if (doClientLogout)
					{
						IonAuthnApplication.getInstance().getAuthenticationManager().logoutClientOnly(this);
					}
					finish();
				}
			}
			else
			{
				finish();
			}
		}
	}
}
