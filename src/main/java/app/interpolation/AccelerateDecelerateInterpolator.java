package app.interpolation;

public final class AccelerateDecelerateInterpolator extends BaseInterpolator {

    @Override
    public float getInterpolation(float f) {
        // Maps 0..1 onto a cosine half wave: f=0 gives 0, f=0.5 gives 0.5, f=1 gives 1.
        float g = (float)(java.lang.Math.cos(((double)(f + 1) * java.lang.Math.PI)) / 2.0d) + 0.5F;
        return g;
    }
}
