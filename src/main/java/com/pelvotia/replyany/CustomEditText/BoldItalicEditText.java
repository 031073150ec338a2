/*
 * An EditText that renders in the Ubuntu bold-italic font read from app assets, whichever of its
 * three constructors creates it.
 */
package com.pelvotia.replyany.CustomEditText;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class BoldItalicEditText extends AppCompatEditText {

    public BoldItalicEditText(Context context) {
        super(context);
        Typeface custom_font = Typeface.createFromAsset(context.getAssets(), "Font/Ubuntu-BoldItalic.ttf");
        setTypeface(custom_font);
    }

    /**
     * This constructor is used when the view is inflated from XML. The asset font is applied after
     * super and so overrides any typeface from the layout. Each instance builds its own Typeface,
     * and a missing asset file makes creation throw.
     */
    public BoldItalicEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface custom_font = Typeface.createFromAsset(context.getAssets(), "Font/Ubuntu-BoldItalic.ttf");
        setTypeface(custom_font);
    }

    public BoldItalicEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Typeface custom_font = Typeface.createFromAsset(context.getAssets(), "Font/Ubuntu-BoldItalic.ttf");
        setTypeface(custom_font);
    }

}
