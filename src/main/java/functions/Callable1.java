/*
 * Untyped one-argument function: invoke receives any Object and returns an Object.
 */
package functions;

public interface Callable1 extends marker.FunctionMarker {
    Object invoke(Object o1);
}
