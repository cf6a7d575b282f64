// Stand-in for the spine runtime's manager (rs.lib.mp.spine): where the skeleton data a renderer has
// loaded is shared between spine objects. Nothing is read, so it holds nothing; spine objects and
// load tasks only carry it.
package rs.lib.mp.spine;

public class SpineManager {
}
