/*
 * Builds a themed context for a view from its XML attributes. It takes an overlay style resolved
 * through the default style attribute and resource, then layers any theme attribute on top of it.
 * wrapContext calls the style resolver first and returns the base context unchanged when no
 * overlay exists or when the base already carries it. Only then does it call the theme resolver.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

public abstract class ContextThemeHelper {
    /**
     * Index 0 is the platform theme attribute and index 1 the app's own, and resolveThemeResId
     * reads them by these positions.
     */
    private static final int[] themeAttrs = {android.R.attr.theme, styles.AttrIds.theme};
    private static final int[] styleAttrs = {styles.AttrIds.themeOverlay};

    private static int resolveThemeResId(Context base, AttributeSet attrs) {
        TypedArray themeArr = base.obtainStyledAttributes(attrs, themeAttrs);
        int androidTheme = themeArr.getResourceId(0, 0);
        int appTheme = themeArr.getResourceId(1, 0);
        themeArr.recycle();
        // The platform theme wins, and the app attribute is used only when the platform one is
        // absent (0).
        return androidTheme == 0 ? appTheme : androidTheme;
    }

    private static int resolveStyleResId(Context base, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Passing defStyleAttr and defStyleRes lets the overlay come from the view's default style
        // when the XML omits it.
        TypedArray styleArr = base.obtainStyledAttributes(attrs, styleAttrs, defStyleAttr, defStyleRes);
        int style = styleArr.getResourceId(0, 0);
        styleArr.recycle();
        return style;
    }

    // Wraps the context in the overlay theme from the attributes unless that theme is already applied.
    public static Context wrapContext(Context base, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int themeResId = resolveStyleResId(base, attrs, defStyleAttr, defStyleRes);
        boolean wrapped = base instanceof ContextThemeWrapper && ((ContextThemeWrapper) base).getThemeResId() == themeResId;
        if (themeResId == 0 || wrapped) {
            return base;
        }
        ContextThemeWrapper themedBase = new ContextThemeWrapper(base, themeResId);
        int viewThemeResId = resolveThemeResId(base, attrs);
        if (viewThemeResId != 0) {
            // The true argument forces the view theme's values to override those of the overlay.
            themedBase.getTheme().applyStyle(viewThemeResId, true);
        }
        return themedBase;
    }
}
