/*
 * Empty abstract base class that the concrete Interpolator implementations extend.
 */
package app.interpolation;

public abstract class BaseInterpolator implements Interpolator {
    public BaseInterpolator() {
    }
}
