package jp.co.welrirel.hms.smartlink.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stands in for the map where Google Play services cannot draw one: a plain area centred on a
 * point at a map zoom level, showing the chosen point and its radius. A tap gives the point under
 * it, using the scale of a map at that zoom.
 */
public class MapPlaceholderView extends View {

    public interface OnPointListener {
        void onPoint(LatLng point);
    }

    /** Metres per pixel at zoom 0 on the equator, for 256-pixel map tiles. */
    private static final double METRES_PER_PIXEL_ZOOM0 = 156543.03392;
    private static final double METRES_PER_DEGREE = 111320.0;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LatLng center = new LatLng(0, 0);
    private float zoom = 15.0f;
    private LatLng point = new LatLng(0, 0);
    private int radius = 0;
    private OnPointListener listener;

    public MapPlaceholderView(Context context) {
        this(context, null);
    }

    public MapPlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xE8, 0xE8, 0xE0));
        fillPaint.setColor(Color.argb(0x55, 0x88, 0xbd, 0x45));
        strokePaint.setColor(Color.rgb(0x88, 0xbd, 0x45));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3);
    }

    public void setOnPointListener(OnPointListener listener) {
        this.listener = listener;
    }

    public void setCamera(LatLng center, float zoom) {
        this.center = center;
        this.zoom = zoom;
        invalidate();
    }

    public void setPoint(LatLng point) {
        this.point = point;
        invalidate();
    }

    public void setRadius(int radius) {
        this.radius = radius;
        invalidate();
    }

    public LatLng getPoint() {
        return point;
    }

    public int getRadius() {
        return radius;
    }

    /**
     * Halves the zoom-0 scale once per zoom level, shrinks it by the cosine of the centre
     * latitude, then divides by display density so the result is per physical pixel. At latitude
     * 0, zoom 15 and density 2, this gives 156543.03392 / 32768 / 2 ≈ 2.389 metres per pixel.
     */
    private double metresPerPixel() {
        return METRES_PER_PIXEL_ZOOM0 * Math.cos(Math.toRadians(center.latitude)) / Math.pow(2, zoom)
                / getResources().getDisplayMetrics().density;
    }

    /** The point shown at a position of the view. */
    public LatLng toLatLng(float x, float y) {
        // Offsets are measured from the view centre, with y flipped so that up is north. East
        // metres are divided by a cosine-shrunk degree length. At 2.389 m/px, a tap 100 px above
        // the centre lands 238.9 m, or about 0.00215°, north.
        double mpp = metresPerPixel();
        double north = (getHeight() / 2.0 - y) * mpp;
        double east = (x - getWidth() / 2.0) * mpp;
        double latitude = center.latitude + north / METRES_PER_DEGREE;
        double longitude = center.longitude
                + east / (METRES_PER_DEGREE * Math.cos(Math.toRadians(center.latitude)));
        return new LatLng(latitude, longitude);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true on the press is what keeps the later release coming to this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            LatLng tapped = toLatLng(event.getX(), event.getY());
            if (listener != null) {
                listener.onPoint(tapped);
            }
            performClick();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        double mpp = metresPerPixel();
        double cosLat = Math.cos(Math.toRadians(center.latitude));
        // Reverses toLatLng's arithmetic, so a point set from a tap is drawn under the finger if
        // the camera has not changed.
        float x = (float) (getWidth() / 2.0
                + (point.longitude - center.longitude) * METRES_PER_DEGREE * cosLat / mpp);
        float y = (float) (getHeight() / 2.0 - (point.latitude - center.latitude) * METRES_PER_DEGREE / mpp);
        // Radius is in metres, so at 2.389 m/px a 500 m radius draws about 209 px wide; a radius
        // of 0 leaves only the 6 px ring.
        float r = (float) (radius / mpp);
        canvas.drawCircle(x, y, r, fillPaint);
        canvas.drawCircle(x, y, r, strokePaint);
        canvas.drawCircle(x, y, 6, strokePaint);
    }
}
