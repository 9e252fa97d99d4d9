/*
 * Tints colors by elevation. A color whose opaque form equals the theme background gets the
 * surface color layered over it, with an alpha that grows logarithmically with the elevation in
 * dp, and then a faint fixed overlay color. The Context constructor reads the flag, the three
 * colors and the display density from the theme; the other constructor takes them directly.
 */
package app.colors;

import android.content.Context;
import android.graphics.Color;

import app.res.AttrIds;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

public class ElevationOverlayHelper {

  /**
   * This rounds to 5 out of 255, the alpha applied to overlayColor.
   */
  private static final int OVERLAY_ALPHA = (int) Math.round(5.1000000000000005);

  private final boolean enabled;
  private final int surfaceColor;
  private final int overlayColor;
  private final float density;
  private final int backgroundColor;

  public ElevationOverlayHelper(Context context) {
    this(
        MaterialAttributes.resolveBoolean(context, AttrIds.overlayEnabled, false),
        MaterialColors.getColor(context, AttrIds.surfaceColor, 0),
        MaterialColors.getColor(context, AttrIds.overlayColor, 0),
        MaterialColors.getColor(context, AttrIds.backgroundColor, 0),
        context.getResources().getDisplayMetrics().density);
  }

  private boolean matchesBackground(int color) {
    return androidx.core.graphics.ColorUtils.setAlphaComponent(color, 255) == backgroundColor;
  }

  public float calculateOverlayAlpha(float elevation) {
    // Zero or negative density or elevation gives no tint, which also avoids dividing by zero.
    if (density <= 0 || elevation <= 0) {
      return 0.0f;
    }
    // Example: elevation 8 px at density 2 is 4 dp. 4.5 * ln(5) + 2 ≈ 9.24, which is returned as
    // 0.0924, and results are capped at 1.
    float elevationDp = elevation / density;
    float alphaValue;
    alphaValue = (4.5f * (float) Math.log1p(elevationDp) + 2.0f);
    return Math.min(alphaValue / 100f, 1f);
  }

  public int compositeOverlay(int backgroundColor, float elevation) {
    float alphaFraction = calculateOverlayAlpha(elevation);
    // Layering is done on the opaque color and the original alpha is put back at the end, so a
    // translucent color keeps its transparency.
    int originalAlpha = Color.alpha(backgroundColor);
    int composited =
        MaterialColors.layer(
            androidx.core.graphics.ColorUtils.setAlphaComponent(backgroundColor, 255),
            surfaceColor,
            alphaFraction);
    if (alphaFraction > 0.0f && overlayColor != 0) {
      int overlay = androidx.core.graphics.ColorUtils.setAlphaComponent(overlayColor, OVERLAY_ALPHA);
      composited = MaterialColors.layer(composited, overlay);
    }
    return androidx.core.graphics.ColorUtils.setAlphaComponent(composited, originalAlpha);
  }

  public int applyOverlay(int color, float elevation) {
    // When disabled, or when the color does not match the background with its alpha forced to 255,
    // the color is returned unchanged.
    return enabled && matchesBackground(color) ? compositeOverlay(color, elevation) : color;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public ElevationOverlayHelper(
      boolean enabled,
      int surfaceColor,
      int overlayColor,
      int backgroundColor,
      float density) {
    this.enabled = enabled;
    this.surfaceColor = surfaceColor;
    this.overlayColor = overlayColor;
    this.backgroundColor = backgroundColor;
    this.density = density;
  }
}
