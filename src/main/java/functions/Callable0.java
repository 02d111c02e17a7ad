/*
 * Untyped no-argument function whose call() returns an Object, also usable as a
 * marker.FunctionMarker.
 */
package functions;

public interface Callable0 extends marker.FunctionMarker {
    Object call();
}
