/*
 * Hands out the fused location, geofencing and Google API clients from one switch: each getter
 * asks the installed Source when one is set, and otherwise builds the Play services client.
 * setSource and the getters are synchronized on the class, so a source set on one thread is seen
 * by getters on another. Passing null to setSource brings back the Play services clients.
 */
package smartlink.appliance;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;

/**
 * Where the geofence code gets its Google Play services location clients. Without a source set
 * these are the Play services clients; a run on a machine without Google Play services (a test,
 * the launcher) sets a source that answers in their place.
 */
public final class LocationClients {

    /**
     * Implementations return the three clients in place of Play services; each getter passes its
     * arguments straight through to them.
     */
    public interface Source {
        FusedLocationProviderClient fusedLocationClient(Context context);

        GeofencingClient geofencingClient(Context context);

        GoogleApiClient apiClient(Context context, GoogleApiClient.ConnectionCallbacks callbacks,
                                  GoogleApiClient.OnConnectionFailedListener failedListener);
    }

    private static Source source = null;

    private LocationClients() {
    }

    public static synchronized void setSource(Source newSource) {
        source = newSource;
    }

    public static synchronized FusedLocationProviderClient fusedLocationClient(Context context) {
        return source != null ? source.fusedLocationClient(context)
                : LocationServices.getFusedLocationProviderClient(context);
    }

    public static synchronized GeofencingClient geofencingClient(Context context) {
        return source != null ? source.geofencingClient(context)
                : LocationServices.getGeofencingClient(context);
    }

    public static synchronized GoogleApiClient apiClient(Context context,
                                                         GoogleApiClient.ConnectionCallbacks callbacks,
                                                         GoogleApiClient.OnConnectionFailedListener failedListener) {
        if (source != null) {
            return source.apiClient(context, callbacks, failedListener);
        }
        // Builds the client but does not connect it; the caller's callbacks learn of success or
        // failure once it is connected.
        return new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(callbacks)
                .addOnConnectionFailedListener(failedListener)
                .build();
    }
}
