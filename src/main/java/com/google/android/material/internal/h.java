/*
 * Animates a TextView's uniform scale between two scene states. Both capture methods store the
 * view's horizontal scale under a single key. createAnimator reads the start and end values, using
 * 1 for a missing entry, and returns a ValueAnimator that writes each frame's value to both the X
 * and Y scale of the end view. It returns null when either state is absent, when either view is
 * not a TextView, or when the two scales are equal.
 */
package com.google.android.material.internal;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.transition.Transition;
import androidx.transition.TransitionValues;

import java.util.Map;

public class h extends Transition {
    private void d0(TransitionValues transitionValues) {
        View textView = transitionValues.view;
        if (textView instanceof TextView) {
            // Only scaleX is stored, and the animator applies the same value to both axes.
            transitionValues.values.put("android:textscale:scale", Float.valueOf(((TextView) textView).getScaleX()));
        }
    }

    @Override
    public void captureEndValues(TransitionValues transitionValues) {
        d0(transitionValues);
    }

    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        d0(transitionValues);
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        if (startValues == null || endValues == null) return null;

        View startView = startValues.view;
        View endView = null;

        if ((startView instanceof TextView) && ((endView = endValues.view) instanceof TextView)) {
            // Only the end view is animated; the start view is only checked for its type.
            final TextView textView = (TextView) endView;

            Map<String, Object> startMap = startValues.values;
            Map<String, Object> endMap = endValues.values;

            // A missing entry counts as unscaled. For example, no start value with an end value of
            // 0.8 animates from 1 to 0.8.
            float startScale = startMap.get("android:textscale:scale") != null ? (Float) startMap.get("android:textscale:scale") : 1;
            float endScale = endMap.get("android:textscale:scale") != null ? (Float) endMap.get("android:textscale:scale") : 1;

            // Equal scales return null, so the transition runs no animator for this view.
            if (startScale == endScale) return null;

            ValueAnimator valueAnimator = ValueAnimator.ofFloat(startScale, endScale);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float value = (Float) valueAnimator.getAnimatedValue();
                    textView.setScaleX(value);
                    textView.setScaleY(value);
                }
            });

            return valueAnimator;
        }

        return null;
    }
}
