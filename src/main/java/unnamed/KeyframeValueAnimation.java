/*
 * Resolves a keyframe to a single held value, with no interpolation between its start and end
 * values.
 */
package unnamed;

import java.util.List;

public class KeyframeValueAnimation extends KeyframeAnimation<AnimatableValue> {

    public KeyframeValueAnimation(List<Keyframe<AnimatableValue>> keyframes) {
        super(keyframes);
    }

    @Override
    AnimatableValue getValue(Keyframe<AnimatableValue> keyframe, float parameterLinear) {
        // Only an exact 1.0 yields the end value, so 0.99 still returns the start value.
        if (parameterLinear == 1.0f && keyframe.endValue != null) {
            return keyframe.endValue;
        } else {
            return keyframe.startValue;
        }
    }

}
