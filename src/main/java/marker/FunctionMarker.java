package marker;

/**
 * Marks the function types of package functions.
 */
public interface FunctionMarker {
}
