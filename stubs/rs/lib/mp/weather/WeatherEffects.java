// Stand-in for the renderer's falling-weather particles (rs.lib.mp.weather): keeps the parameters
// the landscape sets; draws nothing.
package rs.lib.mp.weather;

public class WeatherEffects {
    private final Params params = new Params();

    public Params params() {
        return params;
    }

    /**
     * How the particles fall: leaves in autumn, how many, how fast and how far they sway.
     */
    public static class Params {
        private boolean autumn;
        private float density;
        private float speed;
        private float amplitude;

        public void setAutumn(boolean autumn) {
            this.autumn = autumn;
        }

        public void setDensity(float density) {
            this.density = density;
        }

        public void setSpeed(float speed) {
            this.speed = speed;
        }

        public void setAmplitude(float amplitude) {
            this.amplitude = amplitude;
        }
    }
}
