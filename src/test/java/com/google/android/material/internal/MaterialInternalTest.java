/*
 * Tests two classes of the material internal package under Robolectric. The first test drives g
 * through f, i and h with a delegate that counts a() calls. The second test uses h as a transition
 * that captures a TextView's scale and builds an animator. scaled sets only the view's X scale and
 * then records start or end values, so each pair of captures differs in that scale alone.
 */
package com.google.android.material.internal;

import android.animation.ValueAnimator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.transition.TransitionValues;

import com.google.android.material.resources.TextAppearance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MaterialInternalTest {

    @Test
    public void textWidthIsKeptUntilDirtyOrAppearanceChanges() {
        // A one-element array lets the anonymous delegate increase a count that the test reads; it
        // starts at 0 and each a() call adds one.
        int[] notified = {0};
        // Held here: g keeps its delegate only weakly.
        g.b_2 delegate = new g.b_2() {
            public void a() {
                notified[0]++;
            }

            public int[] getState() {
                return new int[0];
            }

            public boolean onStateChange(int[] state) {
                return false;
            }
        };
        g helper = new g(delegate);
        float shortWidth = helper.f("ab");
        // While i(true) has not been called, the longer text must give exactly the width returned
        // for "ab".
        assertEquals(shortWidth, helper.f("a much longer text"), 0f);
        helper.i(true);
        // After i(true), the same long text must now measure wider than shortWidth.
        float longWidth = helper.f("a much longer text");
        assertTrue(longWidth > shortWidth);

        TextAppearance appearance = new TextAppearance(RuntimeEnvironment.getApplication(), android.R.style.TextAppearance_Large);
        // The first h call with a new appearance must reach the delegate once and change the width
        // of "ab".
        helper.h(appearance, RuntimeEnvironment.getApplication());
        assertEquals(1, notified[0]);
        assertTrue(helper.f("ab") != longWidth);
        // Passing the same appearance a second time must leave the count at 1.
        helper.h(appearance, RuntimeEnvironment.getApplication());
        assertEquals(1, notified[0]);
        // Keeps delegate strongly reachable up to this point, so it cannot be collected before the
        // checks above have run.
        java.lang.ref.Reference.reachabilityFence(delegate);
    }

    static TransitionValues scaled(TextView view, float scale, boolean start, h transition) {
        view.setScaleX(scale);
        TransitionValues values = new TransitionValues();
        values.view = view;
        if (start) {
            transition.captureStartValues(values);
        } else {
            transition.captureEndValues(values);
        }
        return values;
    }

    @Test
    public void textScaleAnimatesOnlyBetweenDifferentScales() {
        h transition = new h();
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
        TransitionValues start = scaled(view, 1f, true, transition);
        // Equal start and end scales (1 and 1) must give no animator at all.
        assertNull(transition.createAnimator(root, start, scaled(view, 1f, false, transition)));

        // End scale 2 against start scale 1 must give a ValueAnimator.
        ValueAnimator animator = (ValueAnimator) transition.createAnimator(root, start, scaled(view, 2f, false, transition));
        // Jumping to fraction 1 applies the end values, and both axes must read 2 even though
        // scaled set only X.
        animator.setCurrentFraction(1f);
        assertEquals(2f, view.getScaleX(), 0f);
        assertEquals(2f, view.getScaleY(), 0f);
    }
}
