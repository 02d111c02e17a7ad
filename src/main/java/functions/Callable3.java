/*
 * Untyped three-argument function: apply takes three Objects and returns one Object.
 */
package functions;

public interface Callable3 extends marker.FunctionMarker {
    Object apply(Object o1, Object o2, Object o3);
}
