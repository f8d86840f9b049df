/*
 * Static helpers for drawing on the map. One gives a car overlay size in meters that depends on
 * zoom, one builds a square ground overlay for a car from that size, and one draws text onto a
 * marker bitmap.
 */
package ru.ixsalia.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;

import ru.ixsalia.R;

public class MapOverlayUtils {

    /**
     * End points of the car size curve, in meters: the size at the lowest zoom and the size at the
     * highest zoom.
     */
    private static final int CAR_MAX_DIM_METERS = 1000;
    private static final int CAR_MIN_DIM_METERS = 7;
    /**
     * Coefficients of a quadratic in X = ln(zoom), computed once. Solved by hand, the curve gives
     * 1000 at ln 9 and 7 at ln 19, and its vertex lies at ln 19, so the size falls steadily across
     * zoom 9 to 19.
     */
    private static final float quadA, quadB, quadC;
    static {
        final float MIN_BOUND = (float) Math.log(9);
        final float MAX_BOUND = (float) Math.log(19);

        final float C  = MIN_BOUND * MAX_BOUND;
        final float B  = (MAX_BOUND + (MAX_BOUND - MIN_BOUND));
        final float Ey = (MAX_BOUND - MIN_BOUND);
        final float A1 = (MAX_BOUND * CAR_MAX_DIM_METERS - MIN_BOUND * CAR_MIN_DIM_METERS) / Ey;

        // The denominator simplifies to 2 * Ey squared, which makes the curve equal
        // CAR_MAX_DIM_METERS again at X = 2 ln 19 - ln 9, a point mirrored about ln 19.
        final float A0 = (CAR_MAX_DIM_METERS - (B * (CAR_MIN_DIM_METERS - CAR_MAX_DIM_METERS) + MAX_BOUND * CAR_MAX_DIM_METERS - MIN_BOUND * CAR_MIN_DIM_METERS) / Ey) / (B * (B - MIN_BOUND - MAX_BOUND) + C);
        final float B0 = (CAR_MIN_DIM_METERS - CAR_MAX_DIM_METERS) / Ey - (MIN_BOUND + MAX_BOUND) * A0;
        final float C0 = A1 + A0 * MIN_BOUND * MAX_BOUND;

        quadA = A0;
        quadB = B0;
        quadC = C0;
    }

    /**
     * Example: zoom 9 gives about 1000 m and zoom 19 about 7 m, with small float rounding; outside
     * 9 to 19 the value rises again.
     */
    public static float carOverlayDimension(float zoom) {
        final float X  = (float) Math.log(zoom);
        return quadA * X * X + quadB * X + quadC;
    }

    /**
     * The image covers a square of dimension meters on each side, centered on the point and
     * rotated by bearing plus 90 degrees; transparency 0 is fully opaque.
     */
    public static GroundOverlayOptions createCarOverlay(int drawable_id, float bearing, float dimension, double latitude, double longitude) {
        return new GroundOverlayOptions()
                .image(BitmapDescriptorFactory.fromResource(drawable_id))
                .transparency(0)
                .zIndex(5)
                .bearing(bearing + 90)
                .position(new LatLng(latitude, longitude), dimension, dimension);
    }


    public static BitmapDrawable createMarkerDrawable(String min, Resources resources, int bitmapRes, boolean largeText) {
        Bitmap markerBitmap = BitmapFactory.decodeResource(resources, bitmapRes);
        // Copies the decoded resource into a new ARGB_8888 bitmap of the same size, which the
        // Canvas then draws on.
        Bitmap finalBitmap = Bitmap.createBitmap(markerBitmap.getWidth(), markerBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(finalBitmap);
        canvas.drawBitmap(markerBitmap, 0 , 0, null);

        // With null or empty text, the result is a plain copy of the marker image.
        if (!TextUtils.isEmpty(min)) {
            Paint paintMin = new Paint();
            paintMin.setColor(resources.getColor(R.color.colorPrimary));
            paintMin.setTextAlign(Paint.Align.CENTER);
            paintMin.setTextSize(9 * resources.getDisplayMetrics().density); /* dp -> px */
            paintMin.setStyle(Paint.Style.FILL);
            paintMin.setAntiAlias(true);
            Paint paintText = new Paint();
            paintText.setColor(resources.getColor(R.color.colorPrimaryText));
            paintText.setTextAlign(Paint.Align.CENTER);
            paintText.setTextSize(28 * resources.getDisplayMetrics().density); /* dp -> px */
            paintText.setStyle(Paint.Style.FILL);
            paintText.setAntiAlias(true);
            int centerX = canvas.getWidth() / 2;
            int centerY = canvas.getHeight() / 2;
            // The y value is the text baseline. For a 100 px tall bitmap centerY is 50, so the number
            // sits on y 25 and the label on y 40.
            if (largeText) {
                canvas.drawText("мин", centerX, centerY * 4 / 5, paintMin);
                canvas.drawText(min, centerX, centerY / 2, paintText);
            }
            else {
                // Without the label, the text baseline sits on the vertical center, so the digits
                // appear just above the middle.
                canvas.drawText(min, centerX, centerY, paintText);
            }
        }

        return new BitmapDrawable(resources, finalBitmap);
    }
}
