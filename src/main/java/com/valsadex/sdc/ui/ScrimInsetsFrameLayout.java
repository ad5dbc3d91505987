/*
 * A FrameLayout that paints a foreground drawable over the system-window inset bands it receives.
 * fitSystemWindows records the insets, turns drawing on when a drawable is set, and notifies an
 * optional callback. draw then paints the top, bottom, left and right strips. The drawable comes
 * from the ScrimInsetsView_insetForeground attribute, and its callback is attached and detached
 * along with the window.
 */
package com.valsadex.sdc.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.valsadex.softdatacable.R;

public class ScrimInsetsFrameLayout extends FrameLayout{

    private Drawable insetsDrawable;
    private Rect insets;
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context) {
        super(context);
        loadAttributes(context, null, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Drawing stays off at first because no insets are known yet; fitSystemWindows turns it back
     * on once insets arrive and a drawable exists.
     */
    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsView, defStyle, 0);
        if (a != null) {
            insetsDrawable = a.getDrawable(R.styleable.ScrimInsetsView_insetForeground);
            a.recycle();
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        // Nothing is painted until insets have arrived and a drawable is configured.
        if (insets != null && insetsDrawable != null) {
            int sc = canvas.save();
            // Offsetting by the scroll position keeps the strips pinned to the visible edges.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            this.insetsDrawable.setBounds(this.scrimBounds);
            this.insetsDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            this.insetsDrawable.setBounds(this.scrimBounds);
            this.insetsDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            this.insetsDrawable.setBounds(this.scrimBounds);
            this.insetsDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            this.insetsDrawable.setBounds(this.scrimBounds);
            this.insetsDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stored as a separate copy, so later changes to the argument do not affect what draw
        // uses.
        this.insets = new Rect(insets);
        setWillNotDraw(this.insetsDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        if(insetsCallback != null)
            insetsCallback.onInsetsChanged(insets);
        return true; // Consume insets.
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The callback lets a changing drawable invalidate this view; clearing it on detach drops
        // the drawable's reference to the view.
        if (this.insetsDrawable != null)
            this.insetsDrawable.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.insetsDrawable != null)
            this.insetsDrawable.setCallback(null);
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
