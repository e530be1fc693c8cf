package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the loading indicator library, which no registry here serves: a plain View that a
 * layout holds and colours, with the two members the app calls.
 */
public class AVLoadingIndicatorView extends View
{
    public AVLoadingIndicatorView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /** Hides the indicator, once loading is done. */
    public void hide()
    {
        setVisibility(GONE);
    }

    /** Shows the indicator, while loading. */
    public void show()
    {
        setVisibility(VISIBLE);
    }
}
