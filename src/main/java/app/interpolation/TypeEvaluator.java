package app.interpolation;

public interface TypeEvaluator {
    /**
     * Returns the value at fraction f between startValue and endValue.
     */
    Object evaluate(float f, Object startValue, Object endValue);
}
