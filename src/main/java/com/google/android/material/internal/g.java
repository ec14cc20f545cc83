/*
 * Caches the width of text measured with a TextPaint and recomputes it only after the width is
 * marked dirty. A delegate is held weakly and is told through a() whenever a font load finishes
 * asynchronously or the text appearance changes, so it can remeasure and redraw. h applies a
 * TextAppearance's measure and draw state to the paint, with the delegate's drawable state copied
 * in between; f then returns either the cached width or a new measurement.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import java.lang.ref.WeakReference;

public class g {
    /**
     * Width returned by f; it is only valid while d is false.
     */
    private float c;
    /**
     * Dirty flag for the width; it starts true, so the first f call measures.
     */
    private boolean d = true;

    // Delegate
    private WeakReference<b_2> e = new WeakReference<>(null);

    // TextAppearance
    private TextAppearance f;
    /**
     * Both outcomes mark the width dirty and call the delegate's a(), if the delegate is still
     * alive.
     */
    private final TextAppearanceFontCallback b = new TextAppearanceFontCallback() {
        @Override
        public void onFontRetrievalFailed(int reason) {
            g.this.d = true;

            b_2 delegate = g.this.e.get();
            if (delegate != null) {
                delegate.a();
            }

        }

        @Override
        public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
            // A synchronously resolved font arrives during h's update calls, and h already sets d
            // and notifies the delegate after them.
            if (fontResolvedSynchronously) return;

            g.this.d = true;

            b_2 delegate = g.this.e.get();
            if (delegate != null) {
                delegate.a();
            }

        }
    };

    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG.
     */
    private final TextPaint a = new TextPaint(1);

    private float c(CharSequence charSequence) {
        // Null text measures as 0 instead of reaching measureText.
        return charSequence == null ? 0 : a.measureText(charSequence, 0, charSequence.length());
    }

    public TextAppearance d() {
        return f;
    }

    public TextPaint e() {
        return a;
    }

    /**
     * The cache is not keyed by text. For example, f("abc") followed by f("abcdef") returns the
     * width of "abc" unless i(true), a font callback or h has set d in between.
     */
    public float f(String text) {
        if (!d) {
            return c;
        }

        c = c(text);
        d = false;
        return c;
    }

    public void g(b_2 delegate) {
        e = new WeakReference<>(delegate);
    }

    public void h(TextAppearance textAppearance, Context context) {
        // Compared by identity, so passing the same instance again leaves the paint untouched and
        // notifies no one.
        if (this.f != textAppearance) {
            this.f = textAppearance;
            if (textAppearance != null) {
                textAppearance.updateMeasureState(context, a, b);
                b_2 delegate = e.get();
                if (delegate != null) {
                    // The drawable state must be set before updateDrawState so that
                    // state-dependent colors resolve for the delegate's current state.
                    a.drawableState = delegate.getState();
                }
                textAppearance.updateDrawState(context, a, b);
                d = true;

            }

            // This also runs when the appearance is set to null, even though the paint was left as
            // it was.
            b_2 delegate2 = e.get();
            if (delegate2 != null) {
                delegate2.a();
                delegate2.onStateChange(delegate2.getState());
            }
        }
    }

    public void i(boolean textWidthDirty) {
        this.d = textWidthDirty;
    }

    public void j(Context context) {
        // Requires h to have set a non-null appearance first.
        f.updateDrawState(context, a, b);
    }

    public g(b_2 delegate) {
        g(delegate);
    }

    // Delegate
    public interface b_2 {
        void a();

        int[] getState();

        boolean onStateChange(int[] state);
    }
}
