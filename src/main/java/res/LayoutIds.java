package res;

import jp.co.welrirel.hms.smartlink.R;

/** Resource ids of the names the code uses. */
public final class LayoutIds {
    private LayoutIds() {
    }

    public static final int activity_aircon_control = R.layout.activity_aircon_control;
    public static final int demo_air_control_panel = R.layout.demo_air_control_panel;
    public static final int error_dialog_demo = R.layout.error_dialog_demo;
    public static final int layout_air_control_panel = R.layout.layout_air_control_panel;
    public static final int layout_air_control_timer_list = R.layout.layout_air_control_timer_list;
}
