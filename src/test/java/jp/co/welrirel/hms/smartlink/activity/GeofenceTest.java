package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import jp.co.welrirel.hms.smartlink.GeofenceEventReceiver;
import jp.co.welrirel.hms.smartlink.GeofenceHandleService;
import smartlink.appliance.GeofenceManager;
import smartlink.appliance.LocationClients;
import standin.LocationStandin;

/**
 * Leaving the home area. Google Play services reports the crossing, the location
 * service confirms it with fresh fixes and sends the "gpsout" event for the appliance.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    /**
     * This shares the appliance test bed with one registered air conditioner.
     */
    @Rule
    public final NoticeTestBed notices = new NoticeTestBed();
    private LocationStandin location;

    @Before
    public void setUp() throws Exception {
        // The geofence manager is a singleton that keeps its first context, so it is cleared
        // before each test.
        LocationServiceSettingTest.resetGeofenceManager();
        location = new LocationStandin(notices.app);
        LocationClients.setSource(location);
    }

    @After
    public void tearDown() {
        LocationClients.setSource(null);
    }

    @Test
    public void leavingHomeSendsGpsOut() throws Exception {
        // The account is made active first, so saving the settings below can start the service.
        notices.app.getAccountInfo().setActive(true);
        location.setLocation(35.68, 139.76);
        GeofenceManager geofences = GeofenceManager.getInstance(notices.app);
        // The home point is the phone's current position, so the phone starts inside the 500 m
        // area.
        geofences.saveHomeLocation(new LatLng(35.68, 139.76), 500, 15f);
        geofences.updateOutNotify(true, notices.appliance.index, "AIR_CON");
        geofences.appendNotifySetting(notices.appliance.index, true);

        // the settings start the location service, which registers the geofences
        Intent start = shadowOf(notices.app).getNextStartedService();
        // Request id 1 is the start that registers the geofences.
        assertEquals(1, start.getIntExtra("request_id", 0));
        ServiceController<GeofenceHandleService> service =
                Robolectric.buildService(GeofenceHandleService.class, start).create().startCommand(0, 1);
        // Advances the main looper by 30 s, so the service's posted and delayed work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(location.getGeofences().isEmpty());

        // 20 km away: Google Play services sends the crossing to the app's receiver
        location.setLocation(35.86, 139.76);
        List<Intent> sent = shadowOf(notices.app).getBroadcastIntents();
        Intent crossing = sent.get(sent.size() - 1);
        new GeofenceEventReceiver().onReceive(notices.app, crossing);
        Intent event = null;
        // Drains every queued service start and keeps only the last, which is the one the receiver
        // issued.
        for (Intent i; (i = shadowOf(notices.app).getNextStartedService()) != null; ) event = i;
        assertNotNull(event);
        // Request id 3 marks the crossing event, as opposed to id 1 for registration.
        assertEquals(3, event.getIntExtra("request_id", 0));
        // The event goes to the service instance that is already running, with startId 2 because
        // it is that instance's second start.
        service.get().onStartCommand(event, 0, 2);

        // six fixes confirm it, then the event goes to the server
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(28));
        // The event is sent from another thread, so the server's event list is polled under its
        // lock for up to 15 s.
        ApplianceTestBed.waitFor("the gpsout event", () -> {
            synchronized (notices.server) {
                for (JSONObject e : notices.server.smartLink.events) {
                    if ("gpsout".equals(e.optString("command"))) return true;
                }
                return false;
            }
        }, 15000);
    }
}
