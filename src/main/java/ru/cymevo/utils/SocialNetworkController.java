/*
 * Gives callers access tokens and avatars for VK, Odnoklassniki and Facebook, keyed by
 * UserAuthorizationController.AuthorizationType instead of ASNE network ids. The ASNE
 * SocialNetworkManager lives as a fragment in the activity's FragmentManager under a fixed tag.
 * reinitSocialNetworkManager finds or adds it, and initSocialNetworkManager registers each network
 * whose app id resource is non-empty. requestSocialNetworkAccessToken returns a connected
 * network's token at once, or starts a fresh login whose listener then requests the token. Either
 * way the result goes to an AccessTokenListener. Two switch methods translate between
 * authorization types and ASNE ids in both directions.
 */
package ru.cymevo.utils;

import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.github.gorbin.asne.core.AccessToken;
import com.github.gorbin.asne.core.SocialNetwork;
import com.github.gorbin.asne.core.SocialNetworkManager;
import com.github.gorbin.asne.core.listener.OnLoginCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestAccessTokenCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestSocialPersonCompleteListener;
import com.github.gorbin.asne.core.persons.SocialPerson;
import com.github.gorbin.asne.facebook.FacebookSocialNetwork;
import com.github.gorbin.asne.odnoklassniki.OkSocialNetwork;
import com.github.gorbin.asne.vk.VkSocialNetwork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.cymevo.R;

public class SocialNetworkController {

	/**
	 * Gets either a token with a null error, or a null token with an exception. sharedPreferences
	 * is null only when the network could not be found.
	 */
	public static interface AccessTokenListener {
		void onAccessToken(SharedPreferences sharedPreferences, int authorizationType, String accessToken, Exception error);
	}
	
	/**
	 * Not final, because a failed network lookup replaces it with a re-initialized manager.
	 */
	private SocialNetworkManager m_socialNetworkManager;
	private final FragmentActivity m_activity;
	
	public SocialNetworkController(FragmentActivity activity) {
		
		m_activity = activity;
		m_socialNetworkManager = reinitSocialNetworkManager(m_activity.getSupportFragmentManager());
	}

	/**
	 * The lookup is tried at most twice, with the manager re-initialized in between. A first miss
	 * calls reinitSocialNetworkManager. A second miss reports a RuntimeException to the listener
	 * and returns. Types with no ASNE mapping throw from mycityAuthorizationType2asneNetworkId
	 * before the listener is reached.
	 */
	public void requestSocialNetworkAccessToken(int authorizationType, 
			final AccessTokenListener accessTokenListener) {
		
		SocialNetwork socialNetwork = null;
		for (int i = 0; i < 2; i++) {
			socialNetwork = m_socialNetworkManager.getSocialNetwork(mycityAuthorizationType2asneNetworkId(authorizationType));
			if (socialNetwork != null) {
				break;
			}
			if (1 == i) {
				accessTokenListener.onAccessToken(null, 
						authorizationType, 
						null, 
						new RuntimeException("Social network with id = '" + String.valueOf(authorizationType) + "' not found"));
				return;
			}
			m_socialNetworkManager = reinitSocialNetworkManager(m_activity.getSupportFragmentManager());
		}
		
		// A final copy, so the anonymous listeners below can capture it.
		final SocialNetwork socialNetwork_ = socialNetwork;
		
		AccessToken accessToken = socialNetwork.getAccessToken();
		// A cached token is reused only if the network is connected and the token is non-null and
		// non-empty. Otherwise a new login is started.
		if (socialNetwork.isConnected() && accessToken != null && accessToken.token != null && true != accessToken.token.isEmpty()) {
			accessTokenListener.onAccessToken(socialNetwork.getSharedPreferences(), authorizationType, accessToken.token, null);
		} else {
			// On login success, the token is requested only if the reported network id matches
			// this network; other ids are ignored. Both the token result and any error are
			// reported with the id mapped back to an authorization type.
			socialNetwork.setOnLoginCompleteListener(new OnLoginCompleteListener() {
				
				@Override
				public void onLoginSuccess(int networkId) {
				  if (socialNetwork_.getID() == networkId) {
				  	socialNetwork_.requestAccessToken(new OnRequestAccessTokenCompleteListener() {
							
							@Override
							public void onRequestAccessTokenComplete(int networkId, AccessToken accessToken) {
								accessTokenListener.onAccessToken(socialNetwork_.getSharedPreferences(), 
										asneNetworkId2mycityAuthorizationType(networkId), 
										accessToken.token, 
										null);
							}
							
							@Override
							public void onError(int networkId, String requestID, String errorMessage, Object data) {
								accessTokenListener.onAccessToken(socialNetwork_.getSharedPreferences(), 
										asneNetworkId2mycityAuthorizationType(networkId), 
										null, 
										UserAuthorizationHelper.makeAuthorizationException(errorMessage));
							}
						});
				  }
				}
				
				@Override
				public void onError(int networkId, String requestID, String errorMessage, Object data) {
					accessTokenListener.onAccessToken(socialNetwork_.getSharedPreferences(), 
							asneNetworkId2mycityAuthorizationType(networkId), 
							null, 
							UserAuthorizationHelper.makeAuthorizationException(errorMessage));
				}
			});
			// Logging out first clears any existing session, so the login starts from a
			// disconnected state.
			socialNetwork.logout();
			socialNetwork.requestLogin();
		}
	}
	
	/**
	 * Logs out of every network the current manager has initialized.
	 */
	public void logout() {
		for (SocialNetwork socialNetwork : m_socialNetworkManager.getInitializedSocialNetworks()) {
			socialNetwork.logout();
		}
	}
	
	/**
	 * On success, the callback gets the current person's avatar URL. The error handler does
	 * nothing, so the callback never runs on failure.
	 */
	public void refreshAvatar(int authorizationType, final ICallback1<Void, String> callback) {
		SocialNetwork socialNetwork = m_socialNetworkManager.getSocialNetwork(mycityAuthorizationType2asneNetworkId(authorizationType));
		socialNetwork.requestCurrentPerson(new OnRequestSocialPersonCompleteListener() {
			
			@Override
			public void onRequestSocialPersonSuccess(int socialNetworkID, SocialPerson socialPerson) {
				callback.callback(socialPerson.avatarURL);
			}
			
			@Override
			public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
				;
			}
		});
	}
	
  private SocialNetwork createVk() {
  	String appScopes[] = {"friends", "wall", "photos", "status"};

    return new VkSocialNetwork(
    		m_activity, 
    		m_activity.getString(R.string.project_properties_social_net_vk_app_id),
    		appScopes);
  }
  
  /**
   * A leading "ok" is stripped from the app id resource, for example "ok123" becomes "123". Ids
   * without that prefix pass through unchanged.
   */
  private SocialNetwork createOk() {
    String appScopes[] = {"VALUABLE ACCESS", "LONG_ACCESS_TOKEN"};
    
  	String appId = m_activity.getString(R.string.project_properties_social_net_ok_app_id);
  	if (true == appId.startsWith("ok")) {
  		appId = appId.substring(2);
  	}

    return new OkSocialNetwork(
    		m_activity,
    		appId,
    		m_activity.getString(R.string.project_properties_social_net_ok_pub_key),
    		m_activity.getString(R.string.project_properties_social_net_ok_prv_key),
    		appScopes);
  }
  
  /**
   * Joining a one-element array returns that element as it is. appScopes therefore holds a single
   * comma-separated string.
   */
  private SocialNetwork createFb() {
    List<String> appScopes = new ArrayList<>();
  	final String fbScope = TextUtils.join(", ", new String []{
    		"public_profile, email, user_friends, user_location, user_birthday"
    });
  	appScopes.addAll(Arrays.asList(fbScope));
  	
  	return new FacebookSocialNetwork(m_activity, appScopes);
  }
  
  /**
   * Unknown ASNE ids map to UNDEFINED instead of throwing.
   */
  private int asneNetworkId2mycityAuthorizationType(int networkId) {
    int result;
	  switch (networkId) {
    	case OkSocialNetwork.ID: {
    		result = UserAuthorizationController.AuthorizationType.BY_SOCIAL_NETWORK_OK;
    		break;
    	}
    	case VkSocialNetwork.ID: {
    		result = UserAuthorizationController.AuthorizationType.BY_SOCIAL_NETWORK_VK;
    		break;
    	}
    	case FacebookSocialNetwork.ID: {
    		result = UserAuthorizationController.AuthorizationType.BY_SOCIAL_NETWORK_FB;
    		break;
    	}
    	default: {
    		result = UserAuthorizationController.AuthorizationType.UNDEFINED;
    	}
    }
    
    return result;
  }
  
	/**
	 * Only the VK, OK and FB types map. UNDEFINED, BY_PHONE_NUMBER and anything else throw a
	 * RuntimeException.
	 */
	private int mycityAuthorizationType2asneNetworkId(int authorizationType) {
		int result;
    switch (authorizationType) {
    	case UserAuthorizationController.AuthorizationType.BY_SOCIAL_NETWORK_OK: {
    		result = OkSocialNetwork.ID;
    		break;
    	}
    	case UserAuthorizationController.AuthorizationType.BY_SOCIAL_NETWORK_VK: {
    		result = VkSocialNetwork.ID;
    		break;
    	}
    	case UserAuthorizationController.AuthorizationType.BY_SOCIAL_NETWORK_FB: {
    		result = FacebookSocialNetwork.ID;
    		break;
    	}
    	default: {
    		throw new RuntimeException("Unsupported authorization type - '" + String.valueOf(authorizationType) + "'");
    	}
    }
    
    return result;
	}
	
  /**
   * Each network is added only if its app id resource is non-empty and the manager does not
   * already hold it. This makes repeated calls on the same manager add no duplicates.
   */
  private SocialNetworkManager initSocialNetworkManager(SocialNetworkManager socialNetworkManager) {
	  // vk
    if (!TextUtils.isEmpty(m_activity.getString(R.string.project_properties_social_net_vk_app_id))) {
    	if (null == socialNetworkManager.getSocialNetwork(mycityAuthorizationType2asneNetworkId(UserAuthorizationController.AuthorizationType.BY_SOCIAL_NETWORK_VK))) {
        socialNetworkManager.addSocialNetwork(createVk());
    	}
    }
	  // ok
    if (!TextUtils.isEmpty(m_activity.getString(R.string.project_properties_social_net_ok_app_id))) {
    	if (null == socialNetworkManager.getSocialNetwork(mycityAuthorizationType2asneNetworkId(UserAuthorizationController.AuthorizationType.BY_SOCIAL_NETWORK_OK))) {
        socialNetworkManager.addSocialNetwork(createOk());
    	}
    }
	  // fb
    if (!TextUtils.isEmpty(m_activity.getString(R.string.project_properties_social_net_fb_app_id))) {
    	if (null == socialNetworkManager.getSocialNetwork(mycityAuthorizationType2asneNetworkId(UserAuthorizationController.AuthorizationType.BY_SOCIAL_NETWORK_FB))) {
        socialNetworkManager.addSocialNetwork(createFb());
    	}
    }
    
    return socialNetworkManager;
  }
    
  /**
   * The fragment is found by tag, so a manager already attached to the activity is reused rather
   * than recreated. When none exists, a new manager is configured and added with
   * commitAllowingStateLoss. That commit is scheduled, not executed immediately. Synchronizing on
   * the FragmentManager serializes concurrent calls through this method.
   */
  private SocialNetworkManager reinitSocialNetworkManager(FragmentManager fragmentManager) {
  	SocialNetworkManager result;
  	synchronized (fragmentManager) {
	    final String socialNetworkManagerTag = "SOCIAL_NETWORK_TAG";
	    
	    SocialNetworkManager socialNetworkManager = (SocialNetworkManager) fragmentManager.findFragmentByTag(socialNetworkManagerTag);
	    if (null == socialNetworkManager) {
	    	result = initSocialNetworkManager(new SocialNetworkManager());
	      fragmentManager.beginTransaction().add(result, socialNetworkManagerTag).commitAllowingStateLoss();
	    } else {
	    	result = initSocialNetworkManager(socialNetworkManager);
	    }
  	}
  	
  	return result;
  }
	
}
