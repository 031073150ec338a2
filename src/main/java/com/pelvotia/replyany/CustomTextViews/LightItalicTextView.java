/*
 * Text view drawn in the Ubuntu Light Italic face; each constructor calls up to AppCompatTextView
 * first and then applies the font in setassets.
 */
package com.pelvotia.replyany.CustomTextViews;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class LightItalicTextView extends AppCompatTextView {

    public LightItalicTextView(Context context) {
        super(context);
        setassets(context);
    }

    public LightItalicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setassets(context);
    }

    public LightItalicTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setassets(context);
    }

    public LightItalicTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        setassets(context);
    }

    /**
     * Reads Font/Ubuntu-LightItalic.ttf from assets each time a view is built; because it runs
     * after the super call, it replaces any typeface that XML attributes set there.
     */
    private void setassets(Context context){
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "Font/Ubuntu-LightItalic.ttf");
        this.setTypeface(typeface);
    }

}
