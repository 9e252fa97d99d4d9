/*
 * Stand-in for the runtime of Google Play services' location APIs (play-services-location), which
 * needs the Google Play services app that these machines lack. The app's own code is compiled
 * against the real library; a run or test hands this object to smartlink.appliance.LocationClients
 * and the app's location and geofencing clients are then answered here:
 * - the location is the one the run or test gives with setLocation;
 * - location requests get that location once right away and then once per interval, up to their
 *   number of updates, on the looper (or as a broadcast of the PendingIntent) they were given;
 * - registered geofences are checked against each new location, and a crossing is sent to the
 *   geofences' PendingIntent with the extras GeofencingEvent.fromIntent reads;
 * - the GoogleApiClient reports itself connected.
 * Not Google's code.
 */
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import smartlink.appliance.LocationClients;

public class LocationStandin implements LocationClients.Source {

    /** The extras of a geofence transition, as GeofencingEvent.fromIntent reads them. */
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_GEOFENCE_LIST = "com.google.android.location.intent.extra.geofence_list";
    static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.location.intent.extra.triggering_location";
    /** Where LocationResult.extractResult finds a result in a broadcast. */
    static final String EXTRA_LOCATION_RESULT = "com.google.android.gms.location.EXTRA_LOCATION_RESULT";

    /** One location request: a callback on a looper, or a PendingIntent. */
    private final class Updates implements Runnable {
        final LocationRequest request;
        final LocationCallback callback;
        final PendingIntent pendingIntent;
        final Handler handler;
        int remaining;

        Updates(LocationRequest request, LocationCallback callback, PendingIntent pendingIntent, Looper looper) {
            this.request = request;
            this.callback = callback;
            this.pendingIntent = pendingIntent;
            this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
            this.remaining = request.getMaxUpdates();
        }

        @Override
        public void run() {
            Location fix = location;
            if (fix == null || remaining <= 0 || !updates.contains(this)) {
                return;
            }
            remaining--;
            LocationResult result = LocationResult.create(Collections.singletonList(new Location(fix)));
            if (callback != null) {
                callback.onLocationResult(result);
            } else {
                send(pendingIntent, new Intent().putExtra(EXTRA_LOCATION_RESULT, result));
            }
            if (remaining > 0) {
                // Only getIntervalMillis paces updates in this stub; the request's priority,
                // minimum update interval and duration are ignored, while Play services honours
                // them.
                handler.postDelayed(this, Math.max(request.getIntervalMillis(), 1));
            } else {
                updates.remove(this);
            }
        }
    }

    private final Context context;
    private Location location;
    private final List<Updates> updates = new ArrayList<>();
    private final Map<String, Geofence> geofences = new LinkedHashMap<>();
    private final Map<String, Boolean> inside = new LinkedHashMap<>();
    private PendingIntent geofenceIntent;
    /** Geofencing requests added, in order, for tests. */
    public final List<GeofencingRequest> addedRequests = new ArrayList<>();

    public LocationStandin(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The device's location from now on; requests get it and geofences are checked against it. */
    public synchronized void setLocation(double latitude, double longitude) {
        Location fix = new Location("fused");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10f);
        fix.setTime(System.currentTimeMillis());
        location = fix;
        for (Updates u : new ArrayList<>(updates)) {
            u.handler.post(u);
        }
        checkGeofences();
    }

    public synchronized Map<String, Geofence> getGeofences() {
        return new LinkedHashMap<>(geofences);
    }

    private void checkGeofences() {
        if (location == null || geofenceIntent == null) {
            return;
        }
        List<Geofence> entered = new ArrayList<>();
        List<Geofence> exited = new ArrayList<>();
        for (Geofence g : geofences.values()) {
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    g.getLatitude(), g.getLongitude(), distance);
            // Only enter and exit are ever sent here. Dwell transitions, the loitering delay and a
            // geofence's expiration are ignored, whereas Play services reports dwell and drops
            // expired geofences.
            boolean now = distance[0] <= g.getRadius();
            Boolean before = inside.put(g.getRequestId(), now);
            if (before != null && before != now) {
                if (now && (g.getTransitionTypes() & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) entered.add(g);
                if (!now && (g.getTransitionTypes() & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) exited.add(g);
            }
        }
        sendTransition(Geofence.GEOFENCE_TRANSITION_ENTER, entered);
        sendTransition(Geofence.GEOFENCE_TRANSITION_EXIT, exited);
    }

    private void sendTransition(int transition, List<Geofence> triggered) {
        if (triggered.isEmpty()) {
            return;
        }
        send(geofenceIntent, transitionIntent(transition, triggered, location));
    }

    /** The extras Google Play services adds to a geofence's PendingIntent for a crossing. */
    public static Intent transitionIntent(int transition, List<Geofence> triggered, Location where) {
        ArrayList<byte[]> list = new ArrayList<>();
        for (Geofence g : triggered) {
            Parcel parcel = Parcel.obtain();
            ((Parcelable) g).writeToParcel(parcel, 0);
            list.add(parcel.marshall());
            parcel.recycle();
        }
        Intent intent = new Intent();
        intent.putExtra(EXTRA_TRANSITION, transition);
        intent.putExtra(EXTRA_GEOFENCE_LIST, list);
        intent.putExtra(EXTRA_TRIGGERING_LOCATION, where);
        return intent;
    }

    private void send(PendingIntent pendingIntent, Intent fillIn) {
        try {
            pendingIntent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    // ---- LocationClients.Source -----------------------------------------------------------------

    @Override
    public FusedLocationProviderClient fusedLocationClient(Context ignored) {
        return fused;
    }

    @Override
    public GeofencingClient geofencingClient(Context ignored) {
        return geofencing;
    }

    @Override
    public GoogleApiClient apiClient(Context ignored, GoogleApiClient.ConnectionCallbacks callbacks,
                                     GoogleApiClient.OnConnectionFailedListener failedListener) {
        return new ApiClient(callbacks);
    }

    // ---- geofencing client ------------------------------------------------------------------

    private final GeofencingClient geofencing = new GeofencingClient() {
        @Override
        public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
            synchronized (LocationStandin.this) {
                addedRequests.add(request);
                // One PendingIntent serves every geofence in this stub, so a later addGeofences
                // sends earlier geofences' crossings to its intent. Play services keeps each
                // geofence with the PendingIntent it was added with.
                geofenceIntent = pendingIntent;
                List<Geofence> entered = new ArrayList<>();
                for (Geofence g : request.getGeofences()) {
                    geofences.put(g.getRequestId(), g);
                    inside.remove(g.getRequestId());
                }
                // The state of a new geofence is its first check; with the initial trigger on,
                // being inside it then counts as entering.
                if (location != null) {
                    for (Geofence g : request.getGeofences()) {
                        float[] distance = new float[1];
                        Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                                g.getLatitude(), g.getLongitude(), distance);
                        boolean now = distance[0] <= g.getRadius();
                        inside.put(g.getRequestId(), now);
                        // Only INITIAL_TRIGGER_ENTER is honoured; INITIAL_TRIGGER_EXIT and
                        // INITIAL_TRIGGER_DWELL send nothing here, unlike Play services.
                        if (now && (request.getInitialTrigger() & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                            entered.add(g);
                        }
                    }
                    sendTransition(Geofence.GEOFENCE_TRANSITION_ENTER, entered);
                }
            }
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> removeGeofences(PendingIntent pendingIntent) {
            synchronized (LocationStandin.this) {
                if (geofenceIntent != null && geofenceIntent.equals(pendingIntent)) {
                    geofences.clear();
                    inside.clear();
                    geofenceIntent = null;
                }
            }
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> removeGeofences(List<String> requestIds) {
            synchronized (LocationStandin.this) {
                for (String id : requestIds) {
                    geofences.remove(id);
                    inside.remove(id);
                }
            }
            return Tasks.forResult(null);
        }

        @Override
        public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
            // getApiKey gives null in this stub, whereas a real GoogleApi client returns its
            // ApiKey.
            return null;
        }
    };

    // ---- fused location client --------------------------------------------------------------

    private Task<Void> request(LocationRequest request, LocationCallback callback, PendingIntent pendingIntent,
                               Looper looper) {
        synchronized (this) {
            Updates u = new Updates(request, callback, pendingIntent, looper);
            updates.add(u);
            u.handler.post(u);
        }
        return Tasks.forResult(null);
    }

    private synchronized Task<Void> remove(Object callbackOrIntent) {
        for (Updates u : new ArrayList<>(updates)) {
            if (u.callback == callbackOrIntent || (u.pendingIntent != null && u.pendingIntent.equals(callbackOrIntent))) {
                updates.remove(u);
                u.handler.removeCallbacks(u);
            }
        }
        return Tasks.forResult(null);
    }

    private final FusedLocationProviderClient fused = new FusedLocationProviderClient() {
        @Override
        public Task<Location> getLastLocation() {
            return Tasks.forResult(location != null ? new Location(location) : null);
        }

        @Override
        public Task<Location> getLastLocation(@NonNull LastLocationRequest request) {
            return getLastLocation();
        }

        @Override
        public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
            // The priority and cancellation token are ignored and the last set location is
            // returned. Play services instead obtains a fresh location and can be cancelled
            // through the token.
            return getLastLocation();
        }

        @Override
        public Task<Location> getCurrentLocation(@NonNull CurrentLocationRequest request, CancellationToken token) {
            return getLastLocation();
        }

        @Override
        public Task<LocationAvailability> getLocationAvailability() {
            // Availability resolves to null here; Play services resolves it to a
            // LocationAvailability object.
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> requestLocationUpdates(@NonNull LocationRequest request, @NonNull PendingIntent pendingIntent) {
            return request(request, null, pendingIntent, null);
        }

        @Override
        public Task<Void> requestLocationUpdates(@NonNull LocationRequest request, @NonNull LocationCallback callback,
                                                 Looper looper) {
            return request(request, callback, null, looper);
        }

        @Override
        public Task<Void> requestLocationUpdates(@NonNull LocationRequest request, @NonNull LocationListener listener,
                                                 Looper looper) {
            return request(request, listenerCallback(listener), null, looper);
        }

        @Override
        public Task<Void> requestLocationUpdates(@NonNull LocationRequest request, @NonNull Executor executor,
                                                 @NonNull LocationCallback callback) {
            // The Executor is ignored here and the callback runs on the main looper, unlike Play
            // services, which calls it on the Executor it is given.
            return request(request, callback, null, null);
        }

        @Override
        public Task<Void> requestLocationUpdates(@NonNull LocationRequest request, @NonNull Executor executor,
                                                 @NonNull LocationListener listener) {
            return request(request, listenerCallback(listener), null, null);
        }

        @Override
        public Task<Void> removeLocationUpdates(@NonNull PendingIntent pendingIntent) {
            return remove(pendingIntent);
        }

        @Override
        public Task<Void> removeLocationUpdates(@NonNull LocationCallback callback) {
            return remove(callback);
        }

        @Override
        public Task<Void> removeLocationUpdates(@NonNull LocationListener listener) {
            synchronized (LocationStandin.this) {
                for (Updates u : new ArrayList<>(updates)) {
                    if (u.callback instanceof ListenerCallback && ((ListenerCallback) u.callback).listener == listener) {
                        remove(u.callback);
                    }
                }
            }
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> flushLocations() {
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> setMockLocation(@NonNull Location mock) {
            // Only latitude and longitude are kept, with a fixed 10 m accuracy and the current
            // time, and mock mode is not required. Play services uses the mock Location as given
            // and fails this call unless setMockMode(true) came first.
            setLocation(mock.getLatitude(), mock.getLongitude());
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> setMockMode(boolean mockMode) {
            return Tasks.forResult(null);
        }

        @Override
        public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
            // getApiKey gives null here, unlike a real client, which returns its ApiKey.
            return null;
        }
    };

    private static final class ListenerCallback extends LocationCallback {
        final LocationListener listener;

        ListenerCallback(LocationListener listener) {
            this.listener = listener;
        }

        @Override
        public void onLocationResult(@NonNull LocationResult result) {
            listener.onLocationChanged(result.getLastLocation());
        }
    }

    private static LocationCallback listenerCallback(LocationListener listener) {
        return new ListenerCallback(listener);
    }

    // ---- GoogleApiClient --------------------------------------------------------------------

    /** A client that is connected as soon as it is asked to connect. */
    private static final class ApiClient extends GoogleApiClient {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private boolean connected;

        ApiClient(ConnectionCallbacks callbacks) {
            if (callbacks != null) {
                this.callbacks.add(callbacks);
            }
        }

        @Override
        public void connect() {
            if (connected) {
                return;
            }
            connected = true;
            // Connecting always succeeds and onConnected is posted to the main looper. Failure
            // listeners are stored but never called, whereas a real client can fail, for example
            // when Google Play services is missing.
            new Handler(Looper.getMainLooper()).post(() -> {
                for (ConnectionCallbacks c : new ArrayList<>(callbacks)) {
                    c.onConnected((Bundle) null);
                }
            });
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public void reconnect() {
            disconnect();
            connect();
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public ConnectionResult blockingConnect() {
            connected = true;
            // blockingConnect reports SUCCESS at once, without waiting for a connection.
            return new ConnectionResult(ConnectionResult.SUCCESS);
        }

        @Override
        public ConnectionResult blockingConnect(long time, @NonNull TimeUnit unit) {
            return blockingConnect();
        }

        @Override
        public ConnectionResult getConnectionResult(@NonNull Api<?> api) {
            return new ConnectionResult(connected ? ConnectionResult.SUCCESS : ConnectionResult.CANCELED);
        }

        @Override
        public PendingResult<Status> clearDefaultAccountAndReconnect() {
            throw new UnsupportedOperationException("not used by the app");
        }

        @Override
        public boolean hasConnectedApi(@NonNull Api<?> api) {
            return connected;
        }

        @Override
        public void registerConnectionCallbacks(@NonNull ConnectionCallbacks listener) {
            callbacks.add(listener);
        }

        @Override
        public boolean isConnectionCallbacksRegistered(@NonNull ConnectionCallbacks listener) {
            return callbacks.contains(listener);
        }

        @Override
        public void unregisterConnectionCallbacks(@NonNull ConnectionCallbacks listener) {
            callbacks.remove(listener);
        }

        @Override
        public void registerConnectionFailedListener(@NonNull OnConnectionFailedListener listener) {
            failedListeners.add(listener);
        }

        @Override
        public boolean isConnectionFailedListenerRegistered(@NonNull OnConnectionFailedListener listener) {
            return failedListeners.contains(listener);
        }

        @Override
        public void unregisterConnectionFailedListener(@NonNull OnConnectionFailedListener listener) {
            failedListeners.remove(listener);
        }

        @Override
        public void stopAutoManage(@NonNull FragmentActivity activity) {
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }
    }
}
