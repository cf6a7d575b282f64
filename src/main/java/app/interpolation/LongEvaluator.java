/*
 * Linear interpolation for long values, unboxing Number endpoints and truncating toward zero.
 */
package app.interpolation;

public final class LongEvaluator implements TypeEvaluator {
    public Long interpolate(float fraction, long start, long end) {
        // Computed in float: start=0, end=10, fraction=0.25 gives 2.5, then 2; very large longs
        // lose precision.
        return (long) (start + fraction * (end - start));
    }

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        long start = ((Number)startValue).longValue();
        long end = ((Number)endValue).longValue();
        return this.interpolate(fraction, start, end);
    }
}
