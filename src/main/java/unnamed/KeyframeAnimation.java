/*
 * Keeps the given keyframe list as it is, without copying it; subclasses compute a value within
 * one keyframe from parameterLinear.
 */
package unnamed;

import java.util.List;

/** Holds its keyframes; a subclass gives the value within one keyframe. */
public abstract class KeyframeAnimation<T> {
    final List<Keyframe<T>> keyframes;

    public KeyframeAnimation(List<Keyframe<T>> keyframes) {
        this.keyframes = keyframes;
    }

    abstract T getValue(Keyframe<T> keyframe, float parameterLinear);
}
