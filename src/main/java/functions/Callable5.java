/*
 * Untyped function whose apply takes six Object arguments and returns one Object.
 */
package functions;

public interface Callable5 extends marker.FunctionMarker {
    Object apply(Object o1, Object o2, Object o3, Object o4, Object o5, Object o6);
}
