/*
 * An EditText that loads the bundled Ubuntu bold font from assets in every constructor and sets it
 * as its typeface, so views created in code and from XML look the same.
 */
package com.pelvotia.replyany.CustomEditText;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class BoldEditText extends AppCompatEditText {

    public BoldEditText(Context context) {
        super(context);
        Typeface custom_font = Typeface.createFromAsset(context.getAssets(), "Font/Ubuntu-Bold.ttf");
        setTypeface(custom_font);
    }

    /**
     * This constructor is the one used for XML inflation. Setting the font after super replaces
     * any typeface the layout attributes chose. createFromAsset throws if the font file is
     * missing.
     */
    public BoldEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface custom_font = Typeface.createFromAsset(context.getAssets(), "Font/Ubuntu-Bold.ttf");
        setTypeface(custom_font);
    }

    public BoldEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Typeface custom_font = Typeface.createFromAsset(context.getAssets(), "Font/Ubuntu-Bold.ttf");
        setTypeface(custom_font);
    }

}
