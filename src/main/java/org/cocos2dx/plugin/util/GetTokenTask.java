/*
 * Fetches an OAuth access token for one account and scope on a background thread and reports it to
 * UserGoogle. doInBackground calls fetchToken, which first clears UserGoogle's last access token
 * from the cache so that a fresh one is requested. The result goes to onGetToken, as null after an
 * I/O failure or an unrecoverable auth error. A recoverable error opens the consent screen instead
 * of calling onGetToken.
 */
package org.cocos2dx.plugin.util;

import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

import org.cocos2dx.plugin.UserGoogle;

public class GetTokenTask extends AsyncTask<Void, Void, Void> {
	protected String mScope;
	protected String mEmail;
	protected UserGoogle userGoogle;
	
	public GetTokenTask(UserGoogle userGoogle, String email, String scope) {
		this.userGoogle = userGoogle;
		this.mScope = scope;
		this.mEmail = email;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try {
			String token = fetchToken();
			this.userGoogle.onGetToken(token);
			return null;
		} catch (final UserRecoverableAuthException e) {
			// The user is asked for consent; UserGoogle asks for the token again on the answer.
			this.userGoogle.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The activity is started through runOnUiThread, and its result returns to the
					// activity under REQUEST_CODE_SIGN_IN.
					userGoogle.getActivity().startActivityForResult(e.getIntent(), UserGoogle.REQUEST_CODE_SIGN_IN);
				}
			});
			return null;
		} catch (IOException e) {
			this.userGoogle.onGetToken(null);
			return null;
		}
    }
	
	private String fetchToken() throws IOException, UserRecoverableAuthException {
		String token = null;
        if (userGoogle.lastAccessToken != null) {
            try {
				GoogleAuthUtil.clearToken(this.userGoogle.getActivity(), this.userGoogle.lastAccessToken);
			} catch (GoogleAuthException e) {
				e.printStackTrace();
			}
            // The field is reset even when clearing failed, so the next fetch does not try to
            // clear it again.
            userGoogle.lastAccessToken = null;
        }
        
        try {
            UserGoogle.LogD("fetchToken: " + this.mEmail );
            token = GoogleAuthUtil.getToken(this.userGoogle.getActivity(), this.mEmail, mScope);
        } catch (UserRecoverableAuthException userRecoverableException) {
        	UserGoogle.LogD("UserRecoverableAuthException: " + userRecoverableException.getMessage());
        	throw userRecoverableException;
        } catch (GoogleAuthException fatalException) {
        	UserGoogle.LogD("GoogleAuthException: " + fatalException.getMessage());
        }
        return token;
	}
}
