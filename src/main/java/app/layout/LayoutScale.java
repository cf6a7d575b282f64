/*
 * Returns a layout scale of 0.35, raised to 0.525 on large screens, recomputed on every call.
 */
package app.layout;

import device.DeviceInfo;

public final class LayoutScale {
    public static final LayoutScale INSTANCE = new LayoutScale();
    private LayoutScale() {
    }

    public final float getScale() {
        float factor = DeviceInfo.INSTANCE.isLargeScreen() ? 1.5F : 1.0F;
        return 0.35F * factor;
    }
}
