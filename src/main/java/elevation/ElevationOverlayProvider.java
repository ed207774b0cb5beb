package elevation;

import android.content.Context;
import android.graphics.Color;

import com.jalratec.nh.Utils;
import androidx.core.graphics.ColorUtils;

import com.jalratec.nh.R;

/**
 * A helper for applying an overlay color to surfaces of the theme's surface color, lightening
 * them as elevation increases.
 *
 * <p>This color overlay is controlled by the {@code elevationOverlayEnabled} attribute. If this
 * attribute is true, then {@code elevationOverlayColor} and {@code elevationOverlayAccentColor} are
 * additionally used to pick the overlay color.
 */
public final class ElevationOverlayProvider {

    private final float displayDensity;
    private final boolean enabled;
    private final int overlayColor;
    private final int accentColor;
    private final int surfaceColor;

    /**
     * Alpha of the accent tint, rounded to 5 of 255, so the accent only faintly tints the overlaid
     * surface.
     */
    private static final int ACCENT_OVERLAY_ALPHA =
            (int) Math.round(5.1000000000000005);

    /**
     * Creates a new elevation overlay provider with the associated theme attribute values.
     */
    public ElevationOverlayProvider(Context context) {
        this.enabled =
                Utils.j0(
                        context, R.attr.elevationOverlayEnabled, false);
        this.overlayColor =
                Utils.t(
                        context, R.attr.elevationOverlayColor, 0);
        this.accentColor =
                Utils.t(
                        context, R.attr.elevationOverlayAccentColor, 0);
        this.surfaceColor =
                Utils.t(context, R.attr.colorSurface, 0);
        this.displayDensity = context.getResources().getDisplayMetrics().density;
    }

    /**
     * If the given surface color is the theme's {@code colorSurface}, returns a composited color of the
     * overlay color with alpha proportional to the given elevation on top of the surface color.
     * Otherwise, the given surface color will be returned unaltered.
     *
     * <p>This can be used to determine an appropriate surface color for the current elevation of a
     * view on screen.
     */
    public final int overlayWithElevation(int surfaceColor, float elevation) {
        // The comparison forces the given color to full opacity first, so a translucent
        // colorSurface still counts as the theme surface.
        if (!enabled || ColorUtils.setAlphaComponent(surfaceColor, 255) != this.surfaceColor) {
            // Handles the case where the default surface color is anything but colorSurface, or
            // when overlays are disabled altogether. In these scenarios, the default surface
            // color is returned unaltered.
            return surfaceColor;
        }
        float overlayAmount = calculateOverlayAmount(elevation);
        // The caller's alpha is kept aside and put back at the end, because the blend below works
        // on an opaque copy.
        int surfaceAlpha = Color.alpha(surfaceColor);
        int overlaidColor =
                Utils.U(
                        overlayAmount, ColorUtils.setAlphaComponent(surfaceColor, 255), overlayColor);
        // The accent is laid on only when some overlay was applied, so zero elevation returns the
        // surface untouched by the accent too.
        if (overlayAmount > 0 && accentColor != Color.TRANSPARENT) {
            overlaidColor =
                    ColorUtils.compositeColors(
                            ColorUtils.setAlphaComponent(accentColor, ACCENT_OVERLAY_ALPHA), overlaidColor);
        }
        // The result carries the alpha of the color passed in, not the alpha of the overlay or
        // accent.
        return ColorUtils.setAlphaComponent(overlaidColor, surfaceAlpha);
    }

    /**
     * Calculates the surface color with any applicable overlays that would be rendered on a surface
     * with the given elevation and color.
     *
     * <p>This can be used to determine an appropriate surface color for the current elevation of a
     * view on screen.
     */
    public final int surfaceColorWithElevation(float elevation) {
        return overlayWithElevation(surfaceColor, elevation);
    }

    /**
     * Returns {@code true} if surface color overlays are enabled, {@code false} otherwise.
     *
     * <p>If {@code true}, {@link #overlayWithElevation(int, float)} may return an overlaid surface
     * color depending on the surface color and elevation passed in.
     */
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns a 0..1 fraction that grows with the logarithm of the elevation in dp.
     */
    private float calculateOverlayAmount(float elevation) {
        if (displayDensity <= 0 || elevation <= 0) {
            // If display density is not positive or elevation not positive, the overlay amount should be
            // 0.
            return 0f;
        }
        // Elevation arrives in pixels; dividing by density gives dp, e.g. 8 px at density 2 gives
        // 4 dp.
        float dp = elevation / displayDensity;
        // At 4 dp this is (4.5 * ln 5 + 2) / 100, about 0.092; any positive elevation gives at
        // least 0.02.
        float overlayColorFactor = (4.5f * (float) Math.log1p(dp) + 2f) / 100f;
        // The cap keeps the fraction a valid blend amount however large the elevation grows.
        return Math.min(overlayColorFactor, 1f);
    }
}
