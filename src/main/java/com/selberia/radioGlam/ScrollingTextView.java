/*
 * TextView that always reports itself as focused, so focus-dependent text behavior such as a
 * marquee keeps running, and that passes on only gains of view or window focus.
 */
package com.selberia.radioGlam;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView 
        extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }
    
    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
 
    @Override
    public boolean isFocused() {
        return true;
    }
 
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // A focus loss is dropped, so the TextView never handles losing focus.
        if(focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);        
       }
 
    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Window focus losses are dropped in the same way; only a gain reaches TextView.
        if(focused)
            super.onWindowFocusChanged(focused);
    }
}
