/*
 * Maps an elapsed animation fraction to an output fraction used for easing.
 */
package app.interpolation;

public interface TimeInterpolator {
    float getInterpolation(float fraction);
}
