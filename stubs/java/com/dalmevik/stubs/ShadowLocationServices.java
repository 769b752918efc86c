/*
 * Stand-in for Google Play services' location APIs (the separate app com.google.android.gms, a host
 * these machines lack): a Robolectric shadow that a test names with @Config(shadows = ...). It is not
 * the product's nor Google's code. Its clients have the members the app calls: the location settings
 * check succeeds, and the fused provider hands each fix of LocationManager's GPS provider (which
 * Robolectric's ShadowLocationManager feeds) to its callback as a LocationResult on the given looper,
 * until the callback is removed; its last location is the GPS provider's last known one.
 */
package com.dalmevik.stubs;

import static android.location.LocationManager.GPS_PROVIDER;

import android.app.Activity;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(LocationServices.class)
public class ShadowLocationServices {

    /** The callbacks registered with the fused provider, as Play services keeps them for the app. */
    private static final Map<LocationCallback, LocationListener> updates = new HashMap<>();

    @Implementation
    protected static SettingsClient getSettingsClient(Context context) {
        return client(SettingsClient.class, (proxy, method, args) -> {
            if (method.getName().equals("checkLocationSettings"))
                return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, null)));
            throw new UnsupportedOperationException(method.getName());
        });
    }

    @Implementation
    protected static SettingsClient getSettingsClient(Activity activity) {
        return getSettingsClient((Context) activity);
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        LocationManager manager = context.getSystemService(LocationManager.class);
        return client(FusedLocationProviderClient.class, (proxy, method, args) -> {
            synchronized (updates) {
                switch (method.getName()) {
                    case "requestLocationUpdates":
                        LocationCallback callback = (LocationCallback) args[1];
                        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(List.of(location)));
                        LocationListener previous = updates.put(callback, listener);
                        if (previous != null)
                            manager.removeUpdates(previous);
                        manager.requestLocationUpdates(GPS_PROVIDER, ((LocationRequest) args[0]).getIntervalMillis(), 0f, listener, (Looper) args[2]);
                        return Tasks.forResult(null);
                    case "removeLocationUpdates":
                        LocationListener removed = updates.remove(args[0]);
                        if (removed != null)
                            manager.removeUpdates(removed);
                        return Tasks.forResult(null);
                    case "getLastLocation":
                        return Tasks.forResult(manager.getLastKnownLocation(GPS_PROVIDER));
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            }
        });
    }

    private static <T> T client(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    @Resetter
    public static void reset() {
        synchronized (updates) {
            updates.clear();
        }
    }
}
