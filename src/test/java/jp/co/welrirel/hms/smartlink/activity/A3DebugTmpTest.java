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
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ControlTestBed bed = new ControlTestBed();
        CloudServer.Device device = bed.addAirCon(ControlTestBed.AIRCON_MODEL, "Living AC");
        final AirConControlActivity screen = bed.open(bed.appliance("Living AC"), AirConControlActivity.class);
        AirconState s = (AirconState) screen.controller.getStatusBuffer();
        System.out.println("DBG op=" + s.operationCode + " ps=" + s.powerSaving + " ut=" + s.userToken + " fcA=" + s.flagCodeA + " fcB=" + s.flagCodeB + " sess=" + s.sessionId);
        bed.control.nextControlErrorCode = "device_timeout";
        screen.findViewById(R.id.action_button).performClick();
        ControlTestBed.confirmAppCompat();
        for (int i = 0; i < 100; i++) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); Thread.sleep(50); }
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("DBG dialog=" + d + " showing=" + (d != null && d.isShowing()) + " log=" + bed.server.requestLog);
        for (android.app.Dialog x : org.robolectric.shadows.ShadowDialog.getShownDialogs()) System.out.println("DBG shown " + x + " " + x.isShowing());
        java.lang.reflect.Field f = BaseActivity.class.getDeclaredField("resumed"); f.setAccessible(true);
        java.lang.reflect.Field g = BaseActivity.class.getDeclaredField("pendingMessageDialog"); g.setAccessible(true);
        System.out.println("DBG resumed=" + f.get(screen) + " pendingMsg=" + g.get(screen) + " dialogShowing=" + screen.isDialogShowing());
        screen.showMessage("XYZ", null);
        shadowOf(Looper.getMainLooper()).idle();
        for (android.app.Dialog x : org.robolectric.shadows.ShadowDialog.getShownDialogs()) System.out.println("DBG shown2 " + x + " " + x.isShowing());
        java.lang.reflect.Field md = android.app.Activity.class.getDeclaredField("mManagedDialogs"); md.setAccessible(true);
        Object arr = md.get(screen);
        System.out.println("DBG managed=" + arr);
        if (arr != null) { android.util.SparseArray sa = (android.util.SparseArray) arr; for (int i = 0; i < sa.size(); i++) { Object m = sa.valueAt(i); java.lang.reflect.Field df = m.getClass().getDeclaredField("mDialog"); df.setAccessible(true); android.app.Dialog dd = (android.app.Dialog) df.get(m); System.out.println("DBG md " + sa.keyAt(i) + " " + dd + " " + dd.isShowing()); } }
        System.out.println("DBG latestAlert=" + org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        System.out.println("DBG refreshing=" + screen.refreshing + " pending=" + screen.pendingFinish2);
        System.out.println("DBG current=" + smartlink.appliance.ScreenNavigator.getInstance().getCurrentActivity() + " screen=" + screen);
        if (d instanceof android.app.AlertDialog) System.out.println("DBG msg=" + shadowOf((android.app.AlertDialog) d).getMessage());
        bed.close();
    }
}
