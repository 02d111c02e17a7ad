/*
 * Untyped two-argument function: apply takes two Objects and returns one Object.
 */
package functions;

public interface Callable2 extends marker.FunctionMarker {
    Object apply(Object o1, Object o2);
}
