/*
 * A plain Button subclass with only the inflation constructor, so layouts can name it in XML.
 */
package com.sliding;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The call-to-action button of the ad cards.
 */
public class ShiningButton extends Button {

    public ShiningButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
