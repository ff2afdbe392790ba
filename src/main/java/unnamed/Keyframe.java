/*
 * A pair of final start and end values for one keyframe.
 */
package unnamed;

public class Keyframe<T> {
    public final T startValue;
    public final T endValue;

    public Keyframe(T startValue, T endValue) {
        this.startValue = startValue;
        this.endValue = endValue;
    }
}
