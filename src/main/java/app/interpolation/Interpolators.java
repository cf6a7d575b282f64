/*
 * Holds a static factory that returns a new cosine ease-in-out interpolator on each call.
 */
package app.interpolation;

public final class Interpolators {
    public static final Interpolators INSTANCE = new Interpolators();

    private Interpolators() {
    }

    public static final Interpolator accelerateDecelerateInterpolator() {
        return new AccelerateDecelerateInterpolator();
    }
}
