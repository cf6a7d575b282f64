/*
 * Linearly interpolates integer values for animations, unboxing any Number endpoints to int and
 * truncating the result toward zero.
 */
package app.interpolation;

public final class IntEvaluator implements TypeEvaluator {
    /**
     * Truncates toward zero: fraction=0.5, start=0, end=5 gives 2.5, then 2.
     */
    public Integer interpolate(float fraction, int start, int end) {
        return (int) (start + fraction * (end - start));
    }

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        // Fractional Number inputs lose their fraction here: 2.9 becomes 2.
        int start = ((Number)startValue).intValue();
        return this.interpolate(fraction, start, ((Number)endValue).intValue());
    }
}
