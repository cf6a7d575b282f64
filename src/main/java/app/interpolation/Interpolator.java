/*
 * Marker interface extending TimeInterpolator; it adds no methods of its own.
 */
package app.interpolation;

public interface Interpolator extends TimeInterpolator {
}
