/*
 * Stand-in for Google Play services' availability check (the separate app com.google.android.gms,
 * a host these machines lack): a Robolectric shadow that a test names with @Config(shadows = ...).
 * It is not the product's nor Google's code. Play services answers that it is there and up to date.
 */
package com.dalmevik.stubs;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
