/*
 * STAND-IN for Dropbox's sign-in (a sign-in service, not rebuilt). Once the app has started the
 * SDK's AuthActivity through Auth.startOAuth2PKCE, finish() leaves what a finished sign-in leaves:
 * AuthActivity.result with ACCESS_TOKEN, ACCESS_SECRET (the token, one that the DropboxServer
 * stand-in accepts), UID and CONSUMER_KEY.
 */
package com.dormevex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dropbox.core.android.AuthActivity;

import org.robolectric.RuntimeEnvironment;

public class DropboxSignIn {
    /** False when the app has not started the sign-in. */
    public static boolean finish(DropboxServer server, String appKey) {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (started.getComponent() != null
                    && started.getComponent().getClassName().equals(AuthActivity.class.getName())) {
                Intent result = new Intent();
                // as the SDK hands them on: the kind of token, then the token itself
                result.putExtra("ACCESS_TOKEN", "oauth2:");
                result.putExtra("ACCESS_SECRET", server.issueToken());
                result.putExtra("UID", "dbid:stand-in");
                result.putExtra("CONSUMER_KEY", appKey);
                AuthActivity.result = result;
                return true;
            }
        }
        return false;
    }
}
