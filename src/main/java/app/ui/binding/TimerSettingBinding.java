/*
 * Holds the timer screen's ten views as public final fields, assigned once in the protected
 * constructor from whatever a subclass resolved. The activity reads and changes these fields
 * directly.
 */
package app.ui.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * Abstract binding of the timer setting screen: the timer-kind radio buttons, the sections they
 * show or hide, and the two time texts.
 */
public abstract class TimerSettingBinding extends ViewDataBinding {

    // views
    public final android.widget.RadioButton sleepRadio;
    public final android.widget.RadioButton advanceRadio;
    public final android.widget.RadioButton powerOnRadio;
    public final android.widget.RadioButton powerOffRadio;
    /**
     * Plain Views, so only their visibility and the like are available without a cast.
     */
    public final android.view.View modeSection;
    public final android.view.View windSection;
    public final android.view.View timeSection;
    public final android.view.View sleepSection;
    public final android.widget.TextView sleepTimeText;
    public final android.widget.TextView wakeupTimeText;

    /**
     * All parameters are positional. The four section Views share one type, as do the radios and
     * the two texts, so a subclass that passes them in the wrong order still compiles and silently
     * swaps views.
     */
    protected TimerSettingBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.RadioButton sleepRadio
        , android.widget.RadioButton advanceRadio
        , android.widget.RadioButton powerOnRadio
        , android.widget.RadioButton powerOffRadio
        , android.view.View modeSection
        , android.view.View windSection
        , android.view.View timeSection
        , android.view.View sleepSection
        , android.widget.TextView sleepTimeText
        , android.widget.TextView wakeupTimeText
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.sleepRadio = sleepRadio;
        this.advanceRadio = advanceRadio;
        this.powerOnRadio = powerOnRadio;
        this.powerOffRadio = powerOffRadio;
        this.modeSection = modeSection;
        this.windSection = windSection;
        this.timeSection = timeSection;
        this.sleepSection = sleepSection;
        this.sleepTimeText = sleepTimeText;
        this.wakeupTimeText = wakeupTimeText;
    }

}
