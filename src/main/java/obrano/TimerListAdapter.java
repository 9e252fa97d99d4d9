/*
 * Adapts a list of TimerSchedule objects to list rows. Each row shows an on/off switch, the time,
 * a mode description, the selected weekdays and a repeat label. Toggling a row's switch is
 * forwarded to the parent ListView as an item click, so the list's click listener handles both.
 * The plasma mode label depends on a property read from the appliance controller each time a row
 * is bound.
 */
package obrano;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import aircon.frame.FrameParser;

import java.util.Iterator;
import java.util.List;

import smartlink.appliance.Appliance;
import smartlink.appliance.Logger;
import smartlink.appliance.LayoutIds;
import smartlink.appliance.StringIds;
import smartlink.appliance.ViewIds;

public class TimerListAdapter extends ArrayAdapter {
    private Appliance controller;
    Context context;
    LayoutInflater inflater;
    /**
     * This is the backing list, also passed to the superclass. Items are cast to TimerSchedule, so
     * it must hold only those.
     */
    List timers;

    public TimerListAdapter(List timers, Context context, Appliance controller) {
        super(context, LayoutIds.timerListItem, timers);
        this.inflater = null;
        this.timers = timers;
        this.context = context;
        this.controller = controller;
    }

    @Override
    public TimerSchedule getItem(int position) {
        return (TimerSchedule) this.timers.get(position);
    }

    @Override
    public int getCount() {
        return this.timers.size();
    }

    @Override
    public long getItemId(int position) {
        // The schedule's timestamp is the row id, so schedules with equal timestamps share an id.
        return ((TimerSchedule) this.timers.get(position)).getTimestamp();
    }

    /**
     * Turns a switch toggle into performItemClick on the parent with this row's position and id 0.
     * The parent must be a ListView or the cast throws.
     */
    class EnabledSwitchListener implements CompoundButton.OnCheckedChangeListener {
        final ViewGroup parent;
        final int position;

        EnabledSwitchListener(ViewGroup parent, int position) {
            this.parent = parent;
            this.position = position;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ((ListView) this.parent).performItemClick(buttonView, this.position, 0L);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TimerSchedule schedule = (TimerSchedule) this.timers.get(position);
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), String.format("getView:" + position, new Object[0]));
        }
        LayoutInflater inflater = LayoutInflater.from(this.context);
        // Reuses a recycled row when one is given, otherwise inflates a fresh one without
        // attaching it to parent.
        if (convertView == null) {
            convertView = inflater.inflate(LayoutIds.timerListItem, parent, false);
        }
        SwitchCompat s = (SwitchCompat) convertView.findViewById(ViewIds.timerSwitch);
        // The listener is cleared before setChecked so that restoring a recycled row's state does
        // not fire the previous row's listener as a click.
        s.setOnCheckedChangeListener(null);
        s.setChecked(schedule.isEnabled());
        s.setOnCheckedChangeListener(new EnabledSwitchListener(parent, position));
        ((TextView) convertView.findViewById(ViewIds.timerTime)).setText(schedule.getTime());
        if (schedule.isPowerOn()) {
            String desc = schedule.getMode();
            // The plasma mode string is replaced by one of two localized labels, chosen by
            // FrameParser.isBit5Set on the controller's current property value.
            if (desc.equals("プラズマクラスター")) {
                if (FrameParser.isBit5Set(this.controller.readProperty())) {
                    desc = this.context.getString(StringIds.plasmaModeLabelVariant);
                } else {
                    desc = this.context.getString(StringIds.plasmaModeLabel);
                }
            }
            // Sleep takes precedence, and the advance suffix is added only for schedules that are
            // not sleep timers.
            if (schedule.isSleep()) {
                desc = desc + this.context.getString(StringIds.sleepSuffix);
            } else if (schedule.isAdvance()) {
                desc = desc + this.context.getString(StringIds.advanceSuffix);
            }
            ((TextView) convertView.findViewById(ViewIds.timerMode)).setText(desc);
        } else {
            ((TextView) convertView.findViewById(ViewIds.timerMode)).setText("停止");
        }
        String repeatable = "";
        String dayOfWeekString = "";
        Iterator it = schedule.getWeekdays().iterator();
        while (it.hasNext()) {
            String dayOfWeek = (String) it.next();
            // Joins weekdays with the ideographic comma. For example, [月, 水] builds "月、水、", and
            // the trailing separator is cut below.
            dayOfWeekString = dayOfWeekString + dayOfWeek + "、";
        }
        // With no weekdays both texts stay empty, so the repeat label can appear only when at
        // least one day is set.
        if (dayOfWeekString.length() > 0) {
            dayOfWeekString = dayOfWeekString.substring(0, dayOfWeekString.length() - 1);
            if (((TimerSchedule) this.timers.get(position)).isRepeatable()) {
                repeatable = "繰り返し";
            }
        }
        ((TextView) convertView.findViewById(ViewIds.timerRepeat)).setText(repeatable);
        ((TextView) convertView.findViewById(ViewIds.timerDays)).setText(dayOfWeekString);
        return convertView;
    }
}
