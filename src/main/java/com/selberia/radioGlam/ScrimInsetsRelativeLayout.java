/*
 * Relative layout that paints a scrim drawable over the window-inset strips along its edges, with
 * the same logic as the frame and linear versions. The drawable comes from the shared
 * insetForeground attribute. Until fitSystemWindows supplies insets, the view is marked as not
 * drawing. After that, draw paints top and bottom bands across the full width and side bands
 * between them, on top of the children.
 */
package com.selberia.radioGlam;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private Rect insets;
    private Drawable scrimDrawable;
    private Rect tempBounds = new Rect();

    private OnInsetsCallback insetsCallback;

    public interface OnInsetsCallback {
    }


    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }
    private void initAttributes(Context context,
                                AttributeSet attrs,
                                int defStyle) {
        // Reads the frame layout's styleable, so all three scrim layouts share one attribute set.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

        if (a == null) {
            return;
        }

        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        // No insets are known yet, so drawing starts off and fitSystemWindows turns it on when
        // there is a scrim.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Shifting by the scroll offset pins the bands to the visible edges; restoreToCount
            // removes the shift before returning.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            tempBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            tempBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Left
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Right
            tempBounds.set(width - insets.right, insets.top, width,
                    height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stores a copy for draw. Returning true consumes the insets, so child views do not
        // receive them.
        this.insets = new Rect(insets);
        // Drawing is enabled only if the attribute supplied a drawable.
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The drawable's callback points at this view only while it is attached, so its
            // invalidations reach the view and no reference stays after detach.
            scrimDrawable.setCallback(this);
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }

    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
