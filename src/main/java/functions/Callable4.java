/*
 * Untyped four-argument function: apply takes four Objects and returns one Object.
 */
package functions;

public interface Callable4 extends marker.FunctionMarker {
    Object apply(Object o1, Object o2, Object o3, Object o4);
}
