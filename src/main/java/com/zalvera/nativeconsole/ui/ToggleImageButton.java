/*
 * Keeps a boolean state on an ImageButton and shows one of two drawables for it. The constructor
 * makes each click flip the state and then call the listener. The drawable setters and setOn all
 * refresh the shown image right away.
 */
package com.zalvera.nativeconsole.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

/**
 * An image button with an on and an off state; a click flips the state and tells the listener.
 */
public class ToggleImageButton extends ImageButton {

    public interface OnStateChangeListener {
        void onStateChanged(ToggleImageButton button);
    }

    /**
     * Both drawables start null, so the button shows no image until they are set.
     */
    private Drawable mOnDrawable;
    private Drawable mOffDrawable;
    private boolean mOn;
    private OnStateChangeListener mListener;

    /**
     * The two-argument constructor is the one used when the button is inflated from XML.
     */
    public ToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state changes before the listener runs, so the listener reads the new state.
                setOn(!mOn);
                if (mListener != null) {
                    mListener.onStateChanged(ToggleImageButton.this);
                }
            }
        });
    }

    public void setOnDrawable(Drawable drawable) {
        mOnDrawable = drawable;
        updateDrawable();
    }

    public void setOffDrawable(Drawable drawable) {
        mOffDrawable = drawable;
        updateDrawable();
    }

    /**
     * Changing the state from code does not call the listener; only a click does.
     */
    public void setOn(boolean on) {
        mOn = on;
        updateDrawable();
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        mListener = listener;
    }

    private void updateDrawable() {
        setImageDrawable(mOn ? mOnDrawable : mOffDrawable);
    }
}
