package app.helper;

/**
 * Common base of the static helper classes.
 */
public abstract class HelperBase {
}
