/*
 * An EditText that always displays in the Ubuntu light font loaded from app assets; each
 * constructor sets it after the superclass finishes.
 */
package com.pelvotia.replyany.CustomEditText;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class LightEditText extends AppCompatEditText {

    public LightEditText(Context context) {
        super(context);
        Typeface custom_font = Typeface.createFromAsset(context.getAssets(), "Font/Ubuntu-Light.ttf");
        setTypeface(custom_font);
    }

    /**
     * This constructor is reached when inflating from XML. Because the asset font is set after
     * super, it overrides any typeface from the layout. Each view creates a new Typeface, and a
     * missing asset makes construction throw.
     */
    public LightEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface custom_font = Typeface.createFromAsset(context.getAssets(), "Font/Ubuntu-Light.ttf");
        setTypeface(custom_font);
    }

    public LightEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Typeface custom_font = Typeface.createFromAsset(context.getAssets(), "Font/Ubuntu-Light.ttf");
        setTypeface(custom_font);
    }
}
