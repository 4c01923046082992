/*
 * Draws one of five line icons on a 24-unit grid, stroked with a rounded pen in the given color.
 * onDraw scales that grid to 52% of the view's shorter side and centers it, so each icon keeps its
 * proportions in any bounds.
 */
package com.valnovel.mobile.caller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Small stroked vector glyphs for the chat chrome. */
final class ChatIcon extends View {
    enum Kind { BACK, COMPOSE, MIC, SEARCH, CHEVRON }
    private final Kind kind; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final Path path = new Path();
    ChatIcon(Context context, Kind kind, int color) {
        // The stroke width is in grid units, so it grows with the icon after scaling.
        super(context); this.kind = kind; paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override protected void onDraw(Canvas ink) {
        // Example: a 48x40 view gives unit 20.8, offsets 13.6 and 9.6, and a scale of 20.8/24,
        // about 0.87.
        super.onDraw(ink); ink.save(); float unit = Math.min(getWidth(), getHeight()) * .52f;
        ink.translate((getWidth() - unit) / 2f, (getHeight() - unit) / 2f); ink.scale(unit / 24f, unit / 24f); path.reset();
        switch (kind) {
            case BACK: path.moveTo(15, 4); path.lineTo(7, 12); path.lineTo(15, 20); ink.drawPath(path, paint); break;
            case SEARCH: ink.drawCircle(10, 10, 6, paint); ink.drawLine(15, 15, 21, 21, paint); break;
            case CHEVRON: path.moveTo(5, 9); path.lineTo(12, 16); path.lineTo(19, 9); ink.drawPath(path, paint); break;
            case MIC: ink.drawRoundRect(8, 2, 16, 15, 4, 4, paint); ink.drawArc(5, 6, 19, 19, 0, 180, false, paint); ink.drawLine(12, 19, 12, 23, paint); ink.drawLine(8, 23, 16, 23, paint); break;
            case COMPOSE:
                path.moveTo(14, 4); path.lineTo(5, 4); path.lineTo(5, 20); path.lineTo(20, 20); path.lineTo(20, 12); ink.drawPath(path, paint);
                // The shared path is reset before the second shape, otherwise the first shape
                // would be stroked again.
                path.reset(); path.moveTo(10,14); path.lineTo(11,10); path.lineTo(19,2); path.lineTo(22,5); path.lineTo(14,13); path.close(); ink.drawPath(path, paint); break;
        }
        ink.restore();
    }
}
