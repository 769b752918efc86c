/*
 * Stand-in for Google Play services' OAuth tokens (GoogleAccountCredential.getToken asks the separate
 * app com.google.android.gms, a host these machines lack): a Robolectric shadow that a test names
 * with @Config(shadows = ...). It is not the product's nor Google's code. Consent is asked for once:
 * the first token request throws UserRecoverableAuthException carrying the consent screen's intent
 * (action CONSENT); later requests answer a token for the selected account and the scope.
 */
package com.dalmevik.stubs;

import android.content.Intent;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(GoogleAccountCredential.class)
public class ShadowGoogleAccountCredential {

    public static final String CONSENT = "com.dalmevik.stubs.CONSENT";

    private static boolean consentAsked;

    @RealObject
    private GoogleAccountCredential credential;

    @Implementation
    protected String getToken() throws UserRecoverableAuthException {
        synchronized (ShadowGoogleAccountCredential.class) {
            if (!consentAsked) {
                consentAsked = true;
                throw new UserRecoverableAuthException("consent required",
                        new Intent(CONSENT).putExtra("account", credential.getSelectedAccountName()).putExtra("scope", credential.getScope()));
            }
        }
        return "token for " + credential.getSelectedAccountName() + " " + credential.getScope();
    }

    @Resetter
    public static synchronized void reset() {
        consentAsked = false;
    }
}
