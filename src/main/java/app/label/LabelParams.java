/*
 * Mutable holder for one text label's position, size, scale, alpha and text. Everything is set in
 * the constructor, and afterwards only the public position, scale, alpha and text can change.
 */
package app.label;

public final class LabelParams {
    public float x;
    public float y;
    private float width;
    private float height;
    public float scale;
    public float alpha;
    public String text;

    public LabelParams(float x, float y, float width, float height, float scale, float alpha, String text) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.scale = scale;
        this.alpha = alpha;
        this.text = text;
    }
}
