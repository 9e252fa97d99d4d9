package app.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.c_2;

import com.google.android.material.internal.s_2;

import p6.j_2;
import p6.k_2;

public class MaterialRadioButton extends AppCompatRadioButton {

    // Default style resource applied when wrapping the context and reading attributes.
    private static final int DEFAULT_STYLE_RES = j_2.q;

    /**
     * Row order must match tintColors: enabled+checked, enabled+unchecked, disabled+checked,
     * disabled+unchecked. A negative attribute means that state is absent.
     */
    private static final int[][] STATE_COLORS = new int[][] { { android.R.attr.state_enabled, android.R.attr.state_checked },
            { android.R.attr.state_enabled, -android.R.attr.state_checked }, { -android.R.attr.state_enabled, android.R.attr.state_checked },
            { -android.R.attr.state_enabled, -android.R.attr.state_checked } };

    private ColorStateList materialTintList;
    private boolean useMaterialThemeColors;

    public MaterialRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, p6.a_2.L);
    }

    public MaterialRadioButton(Context baseContext, AttributeSet attrs, int defStyleAttr) {
        // Attributes below are read from getContext(), the context passed to super, not
        // baseContext.
        super(k7.a_2.c(baseContext, attrs, defStyleAttr, DEFAULT_STYLE_RES), attrs, defStyleAttr);
        Context context = getContext();

        TypedArray attributes =
                s_2.i(
                        context,
                        attrs,
                        k_2.V3,
                        defStyleAttr,
                        DEFAULT_STYLE_RES);

        // A tint is applied here only when W3 is present in the attributes.
        if (attributes.hasValue(k_2.W3)) {
            c_2.d(
                    this,
                    e7.c_2.a(context, attributes, k_2.W3));
        }

        useMaterialThemeColors = attributes.getBoolean(k_2.X3, false);
        // The TypedArray must not be used after recycle, so every attribute is read before this.
        attributes.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The flag read in the constructor takes effect only once the view is attached, and only
        // while c_2.b returns null for this view.
        if (useMaterialThemeColors && c_2.b(this) == null)
            setUseMaterialThemeColors(true);
    }

    /**
     * Sets whether to use the Material theme colors for the button tint.
     */
    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        // Passing false hands null to c_2.d, so no theme tint list is kept on the view.
        this.useMaterialThemeColors = useMaterialThemeColors;
        c_2.d(
                this,
                useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // Built once and cached. Later theme changes are not picked up until materialTintList is
        // cleared.
        if (materialTintList == null) {
            int controlActivated = w6.a_2.d(this, p6.a_2.g);
            int controlNormal = w6.a_2.d(this, p6.a_2.j);
            int colorPrimary = w6.a_2.d(this, p6.a_2.m);
            int checkedColor = w6.a_2.j(colorPrimary, controlActivated, 1.0f);
            int disabledColor = w6.a_2.j(colorPrimary, controlNormal, 0.54f);
            int defaultColor = w6.a_2.j(colorPrimary, controlNormal, 0.38f);
            // Enabled+unchecked gets controlNormal at 0.54, and both disabled rows get
            // controlNormal at 0.38.
            int[] tintColors =
                    new int[] { checkedColor, disabledColor, defaultColor, defaultColor };
            materialTintList =
                    new ColorStateList(STATE_COLORS, tintColors);
        }
        return materialTintList;
    }
}
