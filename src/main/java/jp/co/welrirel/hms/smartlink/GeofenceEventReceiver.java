/*
 * Receives geofence broadcasts, rebuilds a GeofencingEvent from the intent and reduces it to a
 * request id: none, geofence or error. The id and the unmodified intent are passed to
 * GeofenceManager.startGeofenceService.
 */
package jp.co.welrirel.hms.smartlink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.GeofencingEvent;

import smartlink.appliance.GeofenceManager;
import smartlink.appliance.Logger;

public class GeofenceEventReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null event gives 0 and the error branch gives 99. Otherwise the id stays 99 unless
		// event.getTriggeringGeofences() is non-null, which gives 3.
		int requestId = 0;
		GeofencingEvent event = GeofencingEvent.fromIntent(intent);

		if (event == null) {
			requestId = 0;
			if (Logger.debugEnabled) {
				Logger.debug(getClass(), "Geofence event is null, but this case is unexpected");
			}

		} else if (event.hasError()) {
			requestId = 99;
			Log.i(this.getClass().getSimpleName(), "geofence error : " + event.getErrorCode());

		} else {
			requestId = 99;
			if (event.getTriggeringGeofences() != null) {
				if (Logger.debugEnabled) {
					Logger.debug(getClass(), "RequestId changed to 3, transition=" + event.getGeofenceTransition());
				}
				requestId = 3;
			}
		}

		if (Logger.debugEnabled) {
			// 3:ID_GEOFENCE
			// 99:ID_ERROR
			// 0:ID_NONE
			Logger.debug(getClass(), "RequestId=" + requestId +"\n  (ID_NONE = 0, ID_GEOFENCE = 3, ID_ERROR = 99)");
		}

		// 3:ID_GEOFENCE
		// 99:ID_ERROR
		// 0:ID_NONE
		GeofenceManager m_manager = GeofenceManager.getInstance(context);
		// The original intent goes along with the id, so the geofence data can be read again from
		// it later.
		m_manager.startGeofenceService(requestId, intent);
	}
}
