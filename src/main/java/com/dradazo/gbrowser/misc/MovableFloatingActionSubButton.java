/*
 * A plain FloatingActionButton subtype, so the main button's menu calls accept only these
 * sub-buttons.
 */
package com.dradazo.gbrowser.misc;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * A button of MovableFloatingActionButton's menu.
 */
public class MovableFloatingActionSubButton extends FloatingActionButton {
    public MovableFloatingActionSubButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
