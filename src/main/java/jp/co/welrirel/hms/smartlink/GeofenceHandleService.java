/*
 * Runs a foreground service that queues geofence and control requests and acts on them only while
 * a GoogleApiClient is connected. onStartCommand wraps each intent's request_id in a PendingEvent,
 * rebuilding the GeofencingEvent from the event_intent extra for id 3, adds it to pendingRequests
 * and posts drainRequestsTask; onConnected posts that task again. For an unconfirmed geofence
 * event, processPendingRequests keeps the event queued and starts a six-fix high accuracy run.
 * LocationUpdateCallback checks the last fix against the home radius through hasCrossedBoundary,
 * and locationTimeoutTask ends the run after 60 seconds. A confirmed enter or exit event loads
 * room info through ApplianceManager; roomInfoCallback then posts notifications and reports
 * appliance ids to the server as "gpsin" or "gpsout".
 */
package jp.co.welrirel.hms.smartlink;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.model.LatLng;

import app.sytalin.ApplianceManager;
import app.sytalin.EnvironmentStatus;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jp.co.welrirel.hms.smartlink.activity.SplashActivity;

import org.json.JSONObject;

import smartlink.appliance.Appliance;
import smartlink.appliance.ApplianceInfo;
import smartlink.appliance.GeofenceManager;
import smartlink.appliance.ImageIds;
import smartlink.appliance.LocationClients;
import smartlink.appliance.Logger;
import smartlink.appliance.ModelCatalog;
import core.StringIds;
import smartlink.appliance.StringIds2;

public class GeofenceHandleService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener , SmartLinkClient.ApiCallback {


	private GoogleApiClient googleApiClient = null;

	private boolean foregroundStarted;
	/**
	 * -1 means no high accuracy run is in progress. startHighAccuracyLocation sets it to 0, each
	 * location result adds one, and it goes back to -1 when the run completes or times out.
	 */
	private int locationUpdateCount = -1;

	private GeofenceManager appStore;
	/**
	 * Also the lock object for every drain of the queue. onCreate replaces this list before any
	 * request is queued.
	 */
	private LinkedList pendingRequests = new LinkedList<>();
	/**
	 * Static, so it lasts across service instances. It holds the id of the last request that was
	 * processed, so that a repeated non-geofence request can be dropped.
	 */
	private static int lastRequestId = -1;
	/**
	 * 20000 until an event is confirmed, then 10000 for enter and 10001 for exit. It selects the
	 * branch in roomInfoCallback and is used as the notification id.
	 */
	private int requestMode = 20000;

	/**
	 * 0 when nothing is expected. hasCrossedBoundary sets it to the opposite transition when a fix
	 * contradicts an event, and consumeExpectedState clears it when that transition arrives.
	 */
	private int expectedState = 0;

	// True if GoogleLocationAPI has determined that location service is usable.
	private boolean locationAvailable = false;

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	private ModelCatalog applianceFilter = new ModelCatalog();


	/**
	 * geofenceEvent is null for every request id except 3.
	 */
	private class PendingEvent {
		PendingEvent (int a_requestId) {
			this(a_requestId, null);
		}
		PendingEvent (int a_requestId, GeofencingEvent a_geofenceEvent) {
			requestId = a_requestId;
			geofenceEvent = a_geofenceEvent;
			arrived = false;
		}
		int requestId;
		GeofencingEvent geofenceEvent;
		boolean arrived;  // A possibly high accuracy current location fix has detected a geofence crossing.
	}


	// Consume entered/exited events that do not change the state.
	// Return true if consumed.
	private boolean consumeExpectedState(int regionState) {
		// Example: an enter event was not confirmed by the fix, so expectedState is 2. The next
		// exit event (2) matches, is consumed without notifying, and the field resets to 0.
		if (expectedState == regionState) {
			expectedState = 0;
			return true;
		}
		return false;
	}

	private void onHighAccuracySuccess(Void result) {
		if (Logger.debugEnabled) {
			Logger.debug(getClass(), "GeofenceHandleService#requestHighAccuracyLocation: requestLocationUpdates is success.");
		}
	}

	private void onHighAccuracyFailure(Exception e) {
		Logger.error(getClass(), "GeofenceHandleService#requestHighAccuracyLocation: requestLocationUpdates is failed.");
		e.printStackTrace();
	}

	private void onLocationAvailableSuccess(Void result) {
		if (Logger.debugEnabled) {
			Logger.debug(getClass(), "GeofenceHandleService#requestLocationAvailableCallback: requestLocationUpdates is success.");
		}
	}
	
	private void onLocationAvailableFailure(Exception e) {
		Logger.error(getClass(), "GeofenceHandleService#requestLocationAvailableCallback: requestLocationUpdates is failed.");
		e.printStackTrace();
	}

    /**
     * Each background location update delivered through this intent starts the service with
     * request id 4. Request code 0 and FLAG_UPDATE_CURRENT give the same PendingIntent on every
     * call, which lets stopLocationIntentUpdates remove the registration made by
     * startBackgroundLocation. On API 31 and later FLAG_MUTABLE lets the system add the location
     * data to the intent.
     */
    private PendingIntent createEventPendingIntent() {
        Intent intentService = new Intent(this, GeofenceHandleService.class);
        intentService.putExtra("request_id", 4);
		int flag = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 31) {
			flag |= PendingIntent.FLAG_MUTABLE;
		}
        return PendingIntent.getService(this, 0, intentService, flag);
    }

	FusedLocationProviderClient locationClient;

    /**
     * The client is created once and reused. The result of connect arrives later through
     * onConnected or onConnectionFailed.
     */
    private void connectClient() {
		if (googleApiClient == null) {
			googleApiClient = LocationClients.apiClient(this, this, this);
		}
		googleApiClient.connect();
    }

	private Handler handler = new Handler();

    private void unregisterGeofences() {
		appStore.removeGeofences(googleApiClient);
    }


	private void stopLocationIntentUpdates() {
        locationClient.removeLocationUpdates(createEventPendingIntent());
    }


	/**
	 * Priority 100 is high accuracy, with at most six updates about five seconds apart. When the
	 * client is not connected, no run starts and locationUpdateCount stays -1, so the next
	 * handleRequest for an unconfirmed event tries again.
	 */
	private void startHighAccuracyLocation() {
		GoogleApiClient client = this.googleApiClient;
		if (client != null && client.isConnected()) {
			// Request a location fix with high accuracy.
			LocationRequest request = LocationRequest.create().setNumUpdates(6).setInterval(5000).setFastestInterval(16).setPriority(100);
			// Results are delivered to locationCallback on the looper of the calling thread.
			locationClient.requestLocationUpdates(request, locationCallback, Looper.myLooper())
					.addOnSuccessListener(result -> onHighAccuracySuccess(result))
					.addOnFailureListener(e ->  onHighAccuracyFailure(e));
			// Starts the count for this run and a 60,000 ms timeout, replacing any earlier timeout.
			locationUpdateCount = 0;
			handler.removeCallbacks(locationTimeoutTask);
			handler.postDelayed(locationTimeoutTask, 60 * 1000);

		} else {
			// Not connected. Try to reconnect.
			connectClient();

		}
    }

    /**
     * Priority 102 is balanced power, with a five minute interval. Each fix comes back as a
     * request id 4 start command.
     */
    private void startBackgroundLocation() {
        // Request balanced power location updates delivered to this service.
		LocationRequest request = LocationRequest.create().setInterval(5 * 60 * 1000).setFastestInterval(16).setPriority(102);
        locationClient.requestLocationUpdates(request, createEventPendingIntent())
				.addOnSuccessListener(result -> onLocationAvailableSuccess(result))
				.addOnFailureListener(e ->  onLocationAvailableFailure(e));
    }

    private void cancelGeofences() {
        appStore.refreshGeofences(googleApiClient);
    }

    /**
     * Disconnects before stopSelf; a later start command creates a new client connection through
     * connectClient.
     */
    private void shutdownService() {
		if ( googleApiClient != null) {
			googleApiClient.disconnect();
		}
        stopSelf();
    }
	
	
	// Handles the fetched room info to generate the push notifications.
	private ApplianceManager.Listener roomInfoCallback = new ApplianceManager.Listener() {
		// Only statuses whose type is flagged for the current direction count. Eligible appliances
		// are collected as ids for the server, and AIR_CON appliances that are not eligible get a
		// notification instead. When requestMode is still 20000, neither branch runs and nothing
		// is sent.
		@Override
		public void onLoaded(ArrayList applianceStatusList) {
            int terminal_id;
			if (applianceStatusList != null) {
				int getList = applianceStatusList.size();
				AppModel model = AppModel.getInstance();

				if (!hasActiveAccount(model)) {
					return;
				}
				terminal_id = PrefStore.getTerminalId(getApplicationContext(), model.getAccountInfo().getSerial());
				EnvironmentStatus status;
				List appliance_list = new ArrayList<Integer>();

				// Enter (10000) uses the gps-in notify set; exit (10001) below uses the gps-out
				// set.
				if(requestMode == 10000){
                    for (int j = 0; j < getList; j++) {
                        status = (EnvironmentStatus) applianceStatusList.get(j);

                        if(appStore.isGpsInNotifyDevice(status.getType())){

                           Appliance appliance = status.getDevice();
                           int appliance_id = PrefStore.getApplianceId(getApplicationContext(), status.getType());
                           if( applianceFilter.isEligible(appliance) ) {

                              appliance_list.add(appliance_id);

                           }else {

                               // A non-null description gives an appliance notification that opens
                               // that appliance; null falls back to the generic room info
                               // notification.
                               if ("AIR_CON".equals(appliance.applianceType)) {

                                   String in_text = status.describe(GeofenceHandleService.this);
                                   if (in_text != null) {

                                       showApplianceNotification(requestMode, in_text, status.getDevice());
                                   } else {

                                       showRoomInfoNotification(status, requestMode);
                                   }
                               }
                           }
                        }
                    }

                    // Sent even when the list is empty, with this service as the result callback.
                    model.getServiceHelper().sendApplianceEvent(model.getAccountInfo().getAddress(),
                            String.valueOf(terminal_id),
                            GeofenceHandleService.this,
                            "gpsin",
                            appliance_list);

				}else if(requestMode == 10001){
                    for (int k = 0; k < getList; k++){
                        status = (EnvironmentStatus) applianceStatusList.get(k);

                        if(appStore.isGpsOutNotifyDevice(status.getType())){

                           Appliance appliance = status.getDevice();
                           int appliance_id = PrefStore.getApplianceId(getApplicationContext(), status.getType());
                           if( applianceFilter.isEligible(appliance) ) {

                               appliance_list.add(appliance_id);

                           }else {
                               if ("AIR_CON".equals(appliance.applianceType)) {

                                   String out_text = status.describe(GeofenceHandleService.this);
                                   if (out_text != null) {

                                       showApplianceNotification(requestMode, out_text, status.getDevice());
                                   } else {

                                       showRoomInfoNotification(status, requestMode);
                                   }
                               }
                           }
                        }
                    }

					model.getServiceHelper().sendApplianceEvent(model.getAccountInfo().getAddress(),
                            String.valueOf(terminal_id),
                            GeofenceHandleService.this,
                            "gpsout",
                            appliance_list);
				}
			}
		}
		
		@Override
		public void onFailure(String errText) {
			Log.e("GeofenceHandleService", "faild to get RoomInfo : " + errText);
			// With a null status the generic room info text is shown.
			if(hasActiveAccount(AppModel.getInstance())) {
				showRoomInfoNotification(null, requestMode);
			}
		}

		// Falls back to loading the stored account when none is in memory.
		public boolean hasActiveAccount(AppModel model) {
			ApplianceInfo model_a_info = model.getAccountInfo();
			if(model_a_info == null){
				model_a_info = model.loadCurrentAccountInfo();
			}
			if(model_a_info.isActive()){
				return true;
			}else{
				return false;
			}
		}
	};
	


	/**
	 * Posted with tag "roominfo" and id requestMode, so a new notice for the same mode replaces
	 * the earlier one.
	 */
	private void showRoomInfoNotification(EnvironmentStatus roomInfo, int requestMode) {
		int icon = ImageIds.notificationIcon;
		long when = System.currentTimeMillis();


        Intent intent1=new Intent(this, SplashActivity.class);
        intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
                Intent.FLAG_ACTIVITY_SINGLE_TOP);


		String title = getString(StringIds2.notificationTitle);
		String text;
		if(roomInfo != null && roomInfo.getDevice() != null) {
			text = getString(StringIds2.roomInfoText, roomInfo.getDevice().name);
		} else {
			text = getString(StringIds2.roomInfoGenericText);
		}

        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 31) {
			flag |= PendingIntent.FLAG_MUTABLE;
		}
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        intent1,
                        flag
                );


		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.setBigContentTitle(title);
		bigTextStyle.bigText(text);

		int color = ContextCompat.getColor(getApplicationContext(), StringIds.notificationColor);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setContentTitle(title)
				.setContentText(text)
				.setSmallIcon(icon)
				.setTicker(text)
				.setContentIntent(resultPendingIntent)
				.setAutoCancel(true)
				.setStyle(bigTextStyle)
				.setWhen(when)
				.setColor(color);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mBuilder.setChannelId("CocoroAir");
		}
		Notification notification = mBuilder.build();

		NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);
		mNotificationManager.notify("roominfo", requestMode, notification);
		// This reads the field, not the parameter; the notify time is saved only while the field
		// is 20000.
		if (this.requestMode == 20000) {
			appStore.saveNotifTime();
		}
	}
	
	
	/**
	 * The PendingIntent request code is the appliance index, so each appliance keeps its own
	 * intent and extras. Otherwise FLAG_UPDATE_CURRENT would overwrite the extras of one shared
	 * intent. The notification tag is the same index, so one notice per appliance and mode is
	 * kept.
	 */
	private void showApplianceNotification(int requestMode, String in_text, Appliance appliance) {
		int icon = ImageIds.notificationIcon;
		long when = System.currentTimeMillis();

			Intent intent1=new Intent(this, SplashActivity.class);
			intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
					Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent1.putExtra("extra_launch_from_notif",true);
			intent1.putExtra("extra_to_activity_from_notif","extra_to_activity_appliance_control");
			intent1.putExtra("extra_applianceid_from_notif", PrefStore.getApplianceId(AppModel.getInstance(),appliance.index));


			int flag = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= 31) {
				flag |= PendingIntent.FLAG_MUTABLE;
			}
			PendingIntent resultPendingIntent =
					PendingIntent.getActivity(
							this,
							appliance.index,
							intent1,
							flag
					);


        String title = getString(StringIds2.notificationTitle);
        String text = in_text;

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(text);

        int color = ContextCompat.getColor(getApplicationContext(), StringIds.applianceNotificationColor);

        // setDefaults(1) is Notification.DEFAULT_SOUND, which the room info notification does not
        // set.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(icon)
                .setTicker(text)
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true)
                .setStyle(bigTextStyle)
                .setWhen(when)
				.setColor(color)
                .setDefaults(1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mBuilder.setChannelId("CocoroAir");
		}
        Notification notification = mBuilder.build();

        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);
        mNotificationManager.notify(Integer.toString(appliance.index), requestMode, notification);
		if (this.requestMode == 20000) {
			appStore.saveNotifTime();
		}
	}


	/**
	 * Returns false only when the event must stay queued until a location fix confirms it.
	 * Transitions use the Geofence constants: 1 is enter, 2 is exit and 4 is dwell.
	 */
	private boolean handleRequest(PendingEvent pendingEvent) {
		int regionState = pendingEvent.geofenceEvent.getGeofenceTransition();
		List triggeringGeofences = pendingEvent.geofenceEvent.getTriggeringGeofences();

		// Dwell transitions (4) are not handled here.
		if (regionState == 4) {
			return false;

		}

		// An enter transition (1) within a minute of the add time is not processed.
		boolean withinNoticesBlock = false;
		if (regionState == 1) {
			long addTime = appStore.getAddTime();
			// Example: addTime 100000 and a current elapsedRealtime of 130000 give 30000 < 60000,
			// so the enter is dropped without notifying and without updating responsiveness.
			withinNoticesBlock = addTime > 0 && SystemClock.elapsedRealtime() - addTime < 60 * 1000;  // 1 minute
		}


		if (!withinNoticesBlock) {
			// Only events for the radius geofence go through confirmation and notification; other
			// geofences go straight to the responsiveness update.
			if (appStore.containsRadius(triggeringGeofences)) {
				if (appStore.isGeofenceEnabled()) {
					if (consumeExpectedState(regionState)) {
						return true;
					} else if (!pendingEvent.arrived) {
						// Starts a run only when none is in progress; a run already in progress
						// will recheck this event when it finishes.
						if (locationUpdateCount == -1) {
							startHighAccuracyLocation();
						}
						return false; // The low accuracy location state has not yet been confirmed.  Try again later.
					}
				}
				// Reached when the event is confirmed (arrived) or geofencing is disabled.
				// Notifying also requires the cooldown to have passed and at least one id to
				// notify.
				if (appStore.isNotifyCooldownPassed()) {
					List onNotify = appStore.getOnNotifyIds();
					if (onNotify != null && onNotify.size() > 0) {
						if (regionState == 1) {
							requestMode = 10000;
						} else if (regionState == 2) {
							requestMode = 10001;
						}
						ApplianceManager.getInstance().load(onNotify, roomInfoCallback);
					}
				}

			} else {
				// While a run is in progress, events for other geofences are dropped without a
				// responsiveness update.
				if (locationUpdateCount >= 0) {
					// Location updates are in progress.
					return true;
				}
			}

			// Runs for every event that is not blocked and not returned early, including radius
			// events that were not notified.
			appStore.updateGeofenceResponsiveness(googleApiClient, triggeringGeofences, regionState);
		}
		return true;
    }

    
    /**
     * Every caller holds the pendingRequests lock. Each queued event is handled once per call, and
     * events that handleRequest keeps are appended again after the loop.
     */
    private void processPendingRequests() {
		LinkedList requeue = new LinkedList();
		while (!pendingRequests.isEmpty()) {
			// A non-geofence request with the same id as the last processed request is skipped and
			// does not update lastRequestId. Example: two id 4 starts in a row run only once.
			PendingEvent pendingEvent = (PendingEvent) pendingRequests.poll();
			// A repeated request is skipped, except for geofence events.
			if (pendingEvent.requestId != 3 && pendingEvent.requestId == lastRequestId) {
				continue;
			}
			switch (pendingEvent.requestId) {		
			default:
				break;
				
			// Error broadcast: remove the geofences and switch to balanced background location.
			case 99: // ID_ERROR
				unregisterGeofences();
				startBackgroundLocation();
				break;
			case 3: // ID_GEOFENCE
				if (!handleRequest(pendingEvent)) {
					requeue.add(pendingEvent); // Not handled yet. Keep it for later.
				}
				break;

			// A background location fix: stop those updates and refresh the geofences.
			case 4:
            	stopLocationIntentUpdates();
				cancelGeofences();
				break;
			// Remove everything and stop the service.
			case 2:
				unregisterGeofences();
				stopLocationIntentUpdates();
				shutdownService();
				break;
			// Clears any pending expectation, refreshes the geofences and starts a confirmation
			// run when geofencing is enabled.
			case 1:
    			expectedState = 0;
    			cancelGeofences();
    			if ( appStore.isGeofenceEnabled() ) {
    				startHighAccuracyLocation();
    			}
				break;
			}
			// A requeued geofence event still counts as processed here.
			lastRequestId = pendingEvent.requestId;
		}
		
		// Requeued events go after any that were added while this loop ran.
		pendingRequests.addAll(requeue);
		// Drain tasks still posted are removed, since the queue was just handled.
		handler.removeCallbacks(drainRequestsTask);
	}


	// Called for a location fix. Returns true if the fix shows the geofence crossing.
	private boolean hasCrossedBoundary(PendingEvent pendingEvent, Location next) {
		// Example: radius 200 m and an enter event with a fix 350 m from home gives false and sets
		// expectedState to 2, so a later exit event is consumed without notifying. The same fix at
		// 120 m confirms the enter.
		double lat1 = next.getLatitude();
		double lng1 = next.getLongitude();

		LatLng home = appStore.getHomeLocation();
		double lat2 = home.latitude;
		double lng2 = home.longitude;

		float[] distanceResults = new float[1];
		
		// Calculate the distance between the current location and the geofence center.
		Location.distanceBetween(lat1, lng1, lat2, lng2, distanceResults);
		float distanceHome = distanceResults[0];

		GeofencingEvent geofencingEvent = pendingEvent.geofenceEvent;
		if (geofencingEvent != null) {
			// Calculate the distance between the current location and the last known crossing location.
			Location lastLocation = geofencingEvent.getTriggeringLocation();
			Location.distanceBetween(lat1, lng1, lastLocation.getLatitude(), lastLocation.getLongitude(), distanceResults);
		}

			float radius = appStore.getRadius();
			int regionState = pendingEvent.geofenceEvent.getGeofenceTransition();
			// Enter is confirmed inside the radius and exit outside it, and only once per event,
			// since arrived stays true afterwards.
			if (regionState == 1 && !pendingEvent.arrived && distanceHome < radius ||
					regionState == 2 && !pendingEvent.arrived && distanceHome > radius) {
				
				// Found the geofence crossing. Mark the state arrived so that we do not keep asking for a current location.
				pendingEvent.arrived = true;
				expectedState = 0;
				return true;
			}
        // A contradicting fix means the device is really on the other side, so the opposite
        // transition is expected next.
        if ( regionState == 1 ) {
            expectedState = 2;

        } else if ( regionState == 2 ) {
            expectedState = 1;
        }
		return false;
	}
	
    
    /**
     * Handles the high accuracy run started by startHighAccuracyLocation.
     */
    private class LocationUpdateCallback extends LocationCallback {

		@Override
		public void onLocationAvailability(LocationAvailability availability) {
			if (Logger.debugEnabled) {
				Logger.debug(getClass(), "onLocationAvailability called. availability = " + availability.toString());
			}

			// Recorded only; nothing shown here reads it.
			locationAvailable = availability.isLocationAvailable();
		}

		@Override
		public void onLocationResult(LocationResult result) {
			List<Location> locations = result.getLocations();

			int i;
				Location location = null;
			// Walks backwards, so the newest non-null fix in this result is used.
			for (i = locations.size() - 1; i >= 0; --i) {
				if ( Logger.debugEnabled ) {
					Logger.debug(getClass(), "onLocationResult:locations(" + i + ") = " + locations.get(i));
				}
				if (locations.get(i) == null) {
					continue;
				}

				location = locations.get(i);
				break;
			}

			// Keep track of the number of receptions
			locationUpdateCount++;
			// Acts only on the sixth result, matching setNumUpdates(6). If fewer arrive,
			// locationTimeoutTask ends the run instead.
			if (locationUpdateCount < 6) 
				return;

			// Process the pending geofence request with the last location fix
			synchronized (pendingRequests) {
				// Only the first radius geofence event in the queue is checked against the fix. It
				// is kept only if the fix confirms it, and later radius geofence events are
				// dropped. Other requests are requeued unchanged.
				LinkedList requeue = new LinkedList();
				boolean processingGeofences = false;
				while (!pendingRequests.isEmpty()) {
					PendingEvent pending = (PendingEvent) pendingRequests.poll();
					if (pending.requestId != 3 ||
							!appStore.containsRadius(pending.geofenceEvent.getTriggeringGeofences())) {
						requeue.add(pending);
						continue;
					}
					if (processingGeofences) {
						continue;
					}
					if (hasCrossedBoundary(pending, location)) {
						// Found the geofence crossing. Keep it for processing.
						requeue.add(pending);
					}
					processingGeofences = true;
				}

				// The confirmed event, now marked arrived, is processed while the lock is still
				// held.
				pendingRequests.addAll(requeue);
				if (pendingRequests.size() > 0) {
					processPendingRequests();
				}
			}
			// Ending the run resets the count to -1, so a later unconfirmed event can start a new
			// run.
			locationClient.removeLocationUpdates(this);
			handler.removeCallbacks(locationTimeoutTask);
			locationUpdateCount = -1;
		}
    }

    LocationUpdateCallback locationCallback;


	private Runnable drainRequestsTask = new Runnable() {
		@Override
		public void run() {

			// Posted from onStartCommand and onConnected.
			GoogleApiClient client = googleApiClient;
			// When not connected, the queue waits until onConnected posts this task again.
			if (client != null && client.isConnected()) {
				synchronized (pendingRequests) {
					processPendingRequests();
				}
			}
		}
	};

	private Runnable locationTimeoutTask = new Runnable() {
		@Override
		public void run() {

			GoogleApiClient client = googleApiClient;
			// A count of -1 means the callback already ended the run, so a late timeout does
			// nothing.
			if (client != null && client.isConnected() && locationUpdateCount >= 0) {
				locationClient.removeLocationUpdates(locationCallback);

				locationUpdateCount = -1;
				
				// Allow the geofences to execute, even if no fixes were ever received.
				appStore.setEnabled(false);
				// Events still waiting for confirmation are handled again after the run has
				// stopped.
				synchronized (pendingRequests) {
					processPendingRequests();
                }
            }
		}
	};

	
	@Override
	public void onConnectionSuspended(int cause) {

	}

	@Override
	public void onConnected(Bundle bundle) {

		// Requests queued while the client was disconnected are drained now.
		handler.post(drainRequestsTask);
	}

	@Override
	public void onError3(String file, int status, String errBody) {
		if ( Logger.debugEnabled ) {
			Logger.debug(getClass(), String.format("onError"));
		}
	}

	@Override
	public void onComplete(String file, JSONObject body) {
		if ( Logger.debugEnabled ) {
			Logger.debug(getClass(), String.format("onComplete"));
		}
	}

	@Override
    public void onConnectionFailed(ConnectionResult result) {
		Log.e("GeofenceHandleService", "onConnectionFailed");
        // The service stops and any queued requests are not processed.
        shutdownService();
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Runs once per service instance, before the first onStartCommand.
		appStore = GeofenceManager.getInstance(this);
		appStore.setEnabled(true);
		pendingRequests = new LinkedList();
		locationClient = LocationClients.fusedLocationClient(this);
		locationCallback = new LocationUpdateCallback();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Each start connects the client if needed, enters the foreground once and queues the request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		GoogleApiClient cl = googleApiClient;
    	if (cl == null || !cl.isConnected()) {
			connectClient();
		}

		// The foreground notification uses id 20000 and its own location channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !foregroundStarted) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			String title = getString(StringIds2.notificationTitle);
			String text = getString(StringIds2.locationServiceText);
			int icon = ImageIds.notificationIcon;
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.setBigContentTitle(title);
			bigTextStyle.bigText(text);
			long when = System.currentTimeMillis();

			int color = ContextCompat.getColor(getApplicationContext(), StringIds.notificationColor);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
					.setContentTitle(title)
					.setContentText(text)
					.setSmallIcon(icon)
					.setTicker(text)
					.setAutoCancel(true)
					.setStyle(bigTextStyle)
					.setWhen(when)
					.setColor(color);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				mBuilder.setChannelId("CocoroAirLocation");
			}
			Notification notification = mBuilder.build();


			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				// Type 8 is the location foreground service type, passed from API 34 on.
				startForeground(20000, notification, 8);
			} else {
				startForeground(20000, notification);
			}
			foregroundStarted = true;
		}

		if (intent != null) {
            PendingEvent pendingEvent;
            // A missing extra gives 0, which matches no case in processPendingRequests but still
            // updates lastRequestId.
            int requestId = intent.getIntExtra("request_id", 0);
            if (requestId == 3) {
                Intent geofenceIntent = intent.getParcelableExtra("event_intent");
                // A geofence start without an event_intent extra queues nothing.
                pendingEvent = geofenceIntent == null ? null : new PendingEvent(requestId, GeofencingEvent.fromIntent(geofenceIntent));
            } else {
                pendingEvent = new PendingEvent(requestId);
            }
            synchronized(pendingRequests) {
				if (pendingEvent != null) {
            		pendingRequests.add(pendingEvent);
				}
        	}
            // During a high accuracy run, geofence events wait for the location callback or the
            // timeout rather than being drained here.
            if (requestId != 3 || locationUpdateCount < 0) {
				handler.post(drainRequestsTask);  // The events will be handled if the client is connected.
			}
        }
		// The system does not recreate the service on its own after it is killed.
		return START_NOT_STICKY;
	}
}
