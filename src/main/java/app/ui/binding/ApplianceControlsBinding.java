/*
 * Declares the view fields of the appliance controls layout binding: five buttons, a title and a
 * caption TextView, and three EditTexts. The constructor hands the binding component, root view
 * and observed field count to ViewDataBinding, then stores each view. ApplianceMenuBinding
 * supplies those views from its mapped binding array, so the parameter order here must match the
 * order it passes them in.
 */
package app.ui.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class ApplianceControlsBinding extends ViewDataBinding {

    // views
    public final android.widget.Button firstButton;
    public final android.widget.Button secondButton;
    public final android.widget.Button thirdButton;
    public final android.widget.Button fourthButton;
    public final android.widget.Button fifthButton;
    public final android.widget.TextView titleText;
    public final android.widget.EditText firstInput;
    public final android.widget.EditText secondInput;
    public final android.widget.EditText thirdInput;
    public final android.widget.TextView captionText;

    /**
     * Each view argument goes to the public final field of the same name; a subclass that swaps
     * two arguments of the same type still compiles but wires the wrong view.
     */
    protected ApplianceControlsBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.Button firstButton
        , android.widget.Button secondButton
        , android.widget.Button thirdButton
        , android.widget.Button fourthButton
        , android.widget.Button fifthButton
        , android.widget.TextView titleText
        , android.widget.EditText firstInput
        , android.widget.EditText secondInput
        , android.widget.EditText thirdInput
        , android.widget.TextView captionText
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
        this.fourthButton = fourthButton;
        this.fifthButton = fifthButton;
        this.titleText = titleText;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
        this.thirdInput = thirdInput;
        this.captionText = captionText;
    }

}
