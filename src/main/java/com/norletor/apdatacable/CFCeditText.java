/*
 * An EditText that draws a black stroke under its text lines before the normal text rendering. The
 * paint and rectangle are created once and reused on every draw.
 */
package com.norletor.apdatacable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

import com.valsadex.softdatacable.R;

public class CFCeditText extends EditText
{
    private Paint linePaint;
    private Rect textBounds;

    public CFCeditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        textBounds = new Rect();
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(context.getResources().getColor(R.color.black));
    }

    @Override
    protected void onDraw(Canvas c) {
        int numLines = this.getLineCount();
        Rect bounds = textBounds;
        Paint paint = linePaint;
        int bottom = getHeight();
        // Underline every text line; a single line is underlined at the bottom edge of the view.
        for (int i = 0; i < numLines; i++) {
            // getLineBounds fills bounds with line i's rectangle and returns its baseline, so the
            // stroke sits one pixel below the text.
            int baseline = getLineBounds(i, bounds);
            if (numLines > 1) c.drawLine(bounds.left, baseline + 1, bounds.right, baseline + 1, paint);
            else c.drawLine(bounds.left, bottom - 1, bounds.right, bottom - 1, paint);
        }
        // Called after the strokes so the text is painted over them.
        super.onDraw(c);
    }
}
