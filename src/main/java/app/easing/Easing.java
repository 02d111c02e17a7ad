/*
 * Maps elapsed time over a duration to an eased value.
 */
package app.easing;

public interface Easing {

    double easeInOut(double time, double beginValue, double changeInValue, double duration);

    double easeOut(double time, double beginValue, double changeInValue, double duration);
}
