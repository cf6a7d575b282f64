package app.interpolation;

public final class IntEvaluator implements TypeEvaluator {
    /**
     * Truncates toward zero: f=0.5, start=0, end=5 gives 2.5, then 2.
     */
    public Integer interpolate(float f, int start, int end) {
        return (int)((float)start + f * (float)(end - start));
    }

    @Override
    public Object evaluate(float f, Object startValue, Object endValue) {
        int start = ((Number)startValue).intValue();
        return this.interpolate(f, start, ((Number)endValue).intValue());
    }
}
