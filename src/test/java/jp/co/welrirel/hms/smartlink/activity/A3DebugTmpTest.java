package jp.co.welrirel.hms.smartlink.activity;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import aircon.frame.AirconState;
import jp.co.welrirel.hms.smartlink.R;
import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class A3DebugTmpTest {
    @Test
    public void debug() throws Exception {
        ControlTestBed bed = new ControlTestBed();
        CloudServer.Device device = bed.addAirCon(ControlTestBed.AIRCON_MODEL, "Living AC");
        final AirConControlActivity screen = bed.open(bed.appliance("Living AC"), AirConControlActivity.class);
        AirconState s = (AirconState) screen.controller.getStatusBuffer();
        System.out.println("DBG op=" + s.operationCode + " ps=" + s.powerSaving + " ut=" + s.userToken + " fcA=" + s.flagCodeA + " fcB=" + s.flagCodeB + " sess=" + s.sessionId);
        bed.control.nextControlErrorCode = "device_timeout";
        screen.findViewById(R.id.action_button).performClick();
        ControlTestBed.confirmAppCompat();
        for (int i = 0; i < 40; i++) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); Thread.sleep(50); }
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("DBG dialog=" + d + " showing=" + (d != null && d.isShowing()) + " log=" + bed.server.requestLog);
        if (d instanceof android.app.AlertDialog) System.out.println("DBG msg=" + shadowOf((android.app.AlertDialog) d).getMessage());
        bed.close();
    }
}
