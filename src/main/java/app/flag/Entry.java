package app.flag;

/**
 * One entry of a scene's parameters.
 */
public class Entry {
}
