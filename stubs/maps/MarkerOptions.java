// Stands in for the map service's wrapper (maps): what a marker is made of, its icon (a drawable
// resource or a bitmap), its position and its alpha.
package maps;

import android.graphics.Bitmap;

public class MarkerOptions {
    private final int iconRes;
    private final Bitmap bitmap;
    private final LatLng position;
    private final float alpha;

    public MarkerOptions(int iconRes, LatLng position, float alpha) {
        this(iconRes, null, position, alpha);
    }

    public MarkerOptions(Bitmap bitmap, LatLng position, float alpha) {
        this(0, bitmap, position, alpha);
    }

    private MarkerOptions(int iconRes, Bitmap bitmap, LatLng position, float alpha) {
        this.iconRes = iconRes;
        this.bitmap = bitmap;
        this.position = position;
        this.alpha = alpha;
    }

    public int getIconRes() {
        return iconRes;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public LatLng getPosition() {
        return position;
    }

    public float getAlpha() {
        return alpha;
    }
}
