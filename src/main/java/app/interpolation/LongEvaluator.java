package app.interpolation;

public final class LongEvaluator implements TypeEvaluator {
    public Long interpolate(float f, long start, long end) {
        // Goes through float, so large longs lose precision before the cast back.
        return (long)((float)start + f * (float)(end - start));
    }

    @Override
    public Object evaluate(float f, Object startValue, Object endValue) {
        long start = ((Number)startValue).longValue();
        long end = ((Number)endValue).longValue();
        return this.interpolate(f, start, end);
    }
}
