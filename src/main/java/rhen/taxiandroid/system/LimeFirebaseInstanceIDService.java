/*
 * Re-registers the push token with the current session when Firebase refreshes it; does nothing
 * when there is no session.
 */
package rhen.taxiandroid.system;

import com.google.firebase.iid.FirebaseInstanceIdService;

import rhen.taxiandroid.comm.Session;

public class LimeFirebaseInstanceIDService extends FirebaseInstanceIdService 
{
	@Override
	public void onTokenRefresh()
	{
		if (Session.getInstance()!=null)
			Session.getInstance().registerPushToken();
	}
}
