/*
 * Dispatches a login request by authorization type. Social network types obtain a token through
 * SocialNetworkController, then exchange it with the server via AuthorizationApi on the
 * application's async executor. The phone type shows UserAuthorizationPhoneFragment in the
 * container view. Every path ends in AuthorizationCompleteListener, with either auth data or an
 * error. The AuthorizationType constants are also what SocialNetworkController maps to ASNE ids.
 */
package ru.cymevo.utils;

import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.data.SocialNetworkAuthData;
import ru.cymevo.fragment.UserAuthorizationPhoneFragment;
import ru.cymevo.network.HttpClient;
import ru.cymevo.remote.server.api.AuthorizationApi;
import ru.cymevo.tasks.HttpRequestTask;
import ru.cymevo.tasks.IResultCallback;

public class UserAuthorizationController {
	
	/**
	 * The constants are consecutive integers from 0 (UNDEFINED) to 4 (BY_PHONE_NUMBER).
	 */
	public static class AuthorizationType {
		public final static int UNDEFINED = 0;
		public final static int BY_SOCIAL_NETWORK_VK = UNDEFINED + 1;
		public final static int BY_SOCIAL_NETWORK_OK = BY_SOCIAL_NETWORK_VK + 1;
		public final static int BY_SOCIAL_NETWORK_FB = BY_SOCIAL_NETWORK_OK + 1;
		public final static int BY_PHONE_NUMBER      = BY_SOCIAL_NETWORK_FB + 1;
	}
	
	public static interface AuthorizationCompleteListener {
		void onAuthorizationComplete(SocialNetworkAuthData data, Throwable error);
	}

	/**
	 * The id of the view whose content the phone fragment replaces.
	 */
	private int m_containerViewId;
	private SocialNetworkController m_socialNetworkController;
	
	private final FragmentActivity m_activity;
	
	public UserAuthorizationController(FragmentActivity activity, int containerViewId) {
		
		m_containerViewId = containerViewId;
		m_activity = activity;
		m_socialNetworkController = new SocialNetworkController(activity);
	}
	
	/**
	 * Unsupported types, including UNDEFINED, throw synchronously instead of calling the listener.
	 */
	public void requestAuthorization(int authorizationType, final AuthorizationCompleteListener listener) {
		switch (authorizationType) {
			case AuthorizationType.BY_SOCIAL_NETWORK_OK:
			case AuthorizationType.BY_SOCIAL_NETWORK_VK:
			case AuthorizationType.BY_SOCIAL_NETWORK_FB:
		    requestAuthorizationBySocialNetwork(authorizationType, listener);
		    break;
			case AuthorizationType.BY_PHONE_NUMBER:
				requestAuthorizationByPhoneNumber(listener);
				break;
			default:
				throw new RuntimeException("Unsupported authorization type - '" + String.valueOf(authorizationType) + "'");
		}
	}
	
	private void requestAuthorizationByPhoneNumber(final AuthorizationCompleteListener listener) {
		// An already-authorized user completes immediately with the stored data. Otherwise the
		// phone fragment receives the listener and is added to the back stack, so Back returns to
		// the previous screen.
		if (true == UserAuthorizationHelper.isAuthorized()) {
			listener.onAuthorizationComplete(GlobalContext.getSocialNetAuthData(), null);
		} else {

			FragmentManager fragmentManager = m_activity.getSupportFragmentManager();
			UserAuthorizationPhoneFragment fragment = UserAuthorizationPhoneFragment.getInstance(m_activity.getResources().getString(R.string.social_network_auth),
					GlobalContext.getSocialNetAuthData().getSocialNetworkUserIdAsString(),
					listener);
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(m_containerViewId, fragment, "UserAuthorizationPhoneFragment");
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	private void requestAuthorizationBySocialNetwork(final int authorizationType, final AuthorizationCompleteListener authorizationCompleteListener) {
		final _Application application = (_Application) m_activity.getApplicationContext();

		m_socialNetworkController.requestSocialNetworkAccessToken(authorizationType, new SocialNetworkController.AccessTokenListener() {
			
			// m_this lets the nested result callback pass this same listener back in for a retry.
			// m_tryCount lives on this listener, so it is shared across that retry.
			public final SocialNetworkController.AccessTokenListener m_this = this; 
			public int m_tryCount = 0;
			
			@Override
			public void onAccessToken(SharedPreferences sharedPreferences, final int authorizationType_, final String token, Exception error) {
				// A null token means SocialNetworkController failed, and its error is passed
				// through unchanged.
				if (null == token) {
					authorizationCompleteListener.onAuthorizationComplete(null, error);
					return;
				}
				HttpRequestTask.HttpFunctor<Object> httpFunctor = new HttpRequestTask.HttpFunctor<Object>() {
					@Override
					public HttpClient.Result invoke(Object obj) {
						
						return AuthorizationApi.getTokenBySocialNetwork(authorizationType_, token, GlobalContext.getBaseUserId());
					}
				};
			
				IResultCallback resultCallback = new IResultCallback() {
					
					@Override
					public void onFinished(IResultCallback.Result result, Throwable error) {
						HttpRequestTask.Result httpRequestTaskResult = (HttpRequestTask.Result) result;
						SocialNetworkAuthData socialNetworkAuthData = null;
						// Success requires no error, a result with rc == 0, and parsed data that
						// UserAuthorizationHelper accepts as authorized. That data is committed
						// before the listener is notified.
						if (error == null && result != null && httpRequestTaskResult.httpResult.rc == 0) {
							socialNetworkAuthData = (SocialNetworkAuthData) httpRequestTaskResult.httpResult.parseData;
							if (socialNetworkAuthData != null && true == UserAuthorizationHelper.isAuthorized(socialNetworkAuthData)) {
								UserAuthorizationHelper.commitUserAuthorization(socialNetworkAuthData);
								authorizationCompleteListener.onAuthorizationComplete(socialNetworkAuthData, null);
								return;
							}
						}
						
						// on 403/401 log out and retry once with a fresh social network token
						if ((httpRequestTaskResult != null && (httpRequestTaskResult.httpResult.httpResultCode == 403 ||
								                                   httpRequestTaskResult.httpResult.httpResultCode == 401))
								   && 0 == m_tryCount) {
							// Counting before the retry makes a second 401 or 403 fall through to
							// the error below. UserAuthorizationHelper.logout clears the app's
							// stored authorization before a new token is requested.
							m_tryCount++;
							UserAuthorizationHelper.logout(m_activity);
							m_socialNetworkController.requestSocialNetworkAccessToken(authorizationType_, m_this);
							return;
						}
						// The code is -1 when there is no result, and this value appears in the
						// fallback error message.
						int httpResultCode = httpRequestTaskResult != null ? httpRequestTaskResult.httpResult.httpResultCode : -1;
						authorizationCompleteListener.onAuthorizationComplete(null, 
								error != null ? error : new Exception("Unknown error authorization on mycity server: " + "authorizationType = " + String.valueOf(authorizationType_) + ", httpResult = " + String.valueOf(httpResultCode)));					
					}
				};
				
				// The HTTP call runs on the application's executor. Its outcome arrives in
				// resultCallback.onFinished.
				application.getAsyncTaskExecutor().execute(new HttpRequestTask<Object>(httpFunctor, resultCallback), new String[0]);
			}
		});
	}
	
}
