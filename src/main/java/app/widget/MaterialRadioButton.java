/*
 * Radio button that wraps its context in the Material theme overlay, applies an explicit
 * buttonTint from attributes, and can instead tint itself with a colour list derived from the
 * theme's primary and control colours. The theme list is built on first use and cached in
 * materialTintList.
 */
package app.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class MaterialRadioButton extends AppCompatRadioButton {

    // Default style resource applied when wrapping the context and reading attributes.
    private static final int DEFAULT_STYLE_RES = R.style.Widget_MaterialComponents_CompoundButton_RadioButton;

    /**
     * Rows pair by index with tintColors and ColorStateList takes the first matching row, so the
     * order here must match the colour array.
     */
    private static final int[][] STATE_COLORS = new int[][] { { android.R.attr.state_enabled, android.R.attr.state_checked },
            { android.R.attr.state_enabled, -android.R.attr.state_checked }, { -android.R.attr.state_enabled, android.R.attr.state_checked },
            { -android.R.attr.state_enabled, -android.R.attr.state_checked } };

    /**
     * Built lazily by getMaterialThemeColorsTintList and reused for every later call on this view.
     */
    private ColorStateList materialTintList;
    private boolean useMaterialThemeColors;

    public MaterialRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.radioButtonStyle);
    }

    public MaterialRadioButton(Context baseContext, AttributeSet attrs, int defStyleAttr) {
        // The overlay is applied before super runs, so getContext below returns the wrapped
        // context and attribute reads see its theme.
        super(MaterialThemeOverlay.wrap(baseContext, attrs, defStyleAttr, DEFAULT_STYLE_RES), attrs, defStyleAttr);
        Context context = getContext();

        TypedArray attributes =
                ThemeEnforcement.obtainStyledAttributes(
                        context,
                        attrs,
                        R.styleable.MaterialRadioButton,
                        defStyleAttr,
                        DEFAULT_STYLE_RES);

        // A tint is applied here only when buttonTint is present in the attributes.
        if (attributes.hasValue(R.styleable.MaterialRadioButton_buttonTint)) {
            CompoundButtonCompat.setButtonTintList(
                    this,
                    MaterialResources.getColorStateList(context, attributes, R.styleable.MaterialRadioButton_buttonTint));
        }

        // Defaults to false when the attribute is absent; it is only acted on in
        // onAttachedToWindow.
        useMaterialThemeColors = attributes.getBoolean(R.styleable.MaterialRadioButton_useMaterialThemeColors, false);
        // Recycled only after the last read, since a recycled TypedArray must not be read again.
        attributes.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The flag read in the constructor takes effect only once the view is attached, and only
        // while getButtonTintList returns null for this view.
        if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null)
            setUseMaterialThemeColors(true);
    }

    /**
     * Sets whether to use the Material theme colors for the button tint.
     */
    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        // Passing false hands null to setButtonTintList, so no theme tint list is kept on the view.
        this.useMaterialThemeColors = useMaterialThemeColors;
        CompoundButtonCompat.setButtonTintList(
                this,
                useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        if (materialTintList == null) {
            int controlActivated = MaterialColors.getColor(this, R.attr.colorControlActivated);
            int controlNormal = MaterialColors.getColor(this, R.attr.colorControlNormal);
            int colorPrimary = MaterialColors.getColor(this, R.attr.colorPrimary);
            // layer draws the second colour over colorPrimary at the given alpha, so with an
            // opaque colorControlActivated the checked colour equals it outright.
            int checkedColor = MaterialColors.layer(colorPrimary, controlActivated, 1.0f);
            int disabledColor = MaterialColors.layer(colorPrimary, controlNormal, 0.54f);
            int defaultColor = MaterialColors.layer(colorPrimary, controlNormal, 0.38f);
            // Order follows STATE_COLORS: enabled and checked, enabled and unchecked (the 0.54
            // layer), then both disabled states share the 0.38 layer.
            int[] tintColors =
                    new int[] { checkedColor, disabledColor, defaultColor, defaultColor };
            materialTintList =
                    new ColorStateList(STATE_COLORS, tintColors);
        }
        return materialTintList;
    }
}
