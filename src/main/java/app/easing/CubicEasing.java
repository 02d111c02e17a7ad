/*
 * Computes cubic easing curves from elapsed time, start value, total change and duration.
 */
package app.easing;

public class CubicEasing implements Easing {

    @Override
    public double easeInOut(double time, double beginningValue, double changeInValue, double duration) {
        // Time is rescaled so the first half runs 0 to 1; at half the duration, time 1 takes the
        // second branch and gives begin plus half the change.
        time /= duration / 2.0;
        if (time < 1) {
            return changeInValue / 2.0 * time * time * time + beginningValue;
        }
        time -= 2.0;
        return changeInValue / 2.0 * (time * time * time + 2.0) + beginningValue;
    }

    @Override
    public double easeOut(double time, double beginningValue, double changeInValue, double duration) {
        time /= duration;
        time--;
        return changeInValue * (time * time * time + 1.0) + beginningValue;
    }
}
