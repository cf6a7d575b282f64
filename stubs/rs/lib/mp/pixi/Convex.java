// Stand-in for the renderer's convex polygon shape (rs.lib.mp.pixi).
// Its points and texture coordinates (setPoints, getPoints, setUvs: arrays of math.Vector) are still
// to come: math.Vector is not in the build yet.
package rs.lib.mp.pixi;

public class Convex extends Shape {
}
