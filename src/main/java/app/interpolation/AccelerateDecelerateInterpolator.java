package app.interpolation;

public final class AccelerateDecelerateInterpolator extends BaseInterpolator {

    @Override
    public float getInterpolation(float fraction) {
        // Maps 0..1 onto a cosine half wave: fraction=0 gives 0, fraction=0.5 gives 0.5, fraction=1 gives 1.
        return (float) (Math.cos((fraction + 1) * Math.PI) / 2.0d) + 0.5f;
    }
}
