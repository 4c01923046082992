/*
 * Draws a frosted-glass panel by copying what a source view shows behind it into a small bitmap,
 * blurring that bitmap and laying a translucent gradient on top. Callers call refresh whenever the
 * content underneath may have moved; refresh limits how often it runs and does nothing before
 * Android 12, where only the rounded background and tint show. clear lets go of the bitmaps.
 */
package com.valnovel.mobile.caller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A live, blurred backdrop for the chat composer. A quarter-size snapshot of the source view is drawn into
 * alternating bitmaps and blurred with RenderEffect on Android 12+.
 */
final class ChatGlass extends FrameLayout {
    private final View source;
    private final ImageView backdrop;
    private final View tint;
    /**
     * Window coordinates of this panel and of the source, reused on every refresh.
     */
    private final int[] here = new int[2];
    private final int[] there = new int[2];
    /**
     * The two bitmaps are drawn in turn, so the one the ImageView currently shows is never redrawn
     * in place.
     */
    private final Bitmap[] buffers = new Bitmap[2];
    private final Canvas[] canvases = new Canvas[2];
    /**
     * Index of the buffer the next refresh writes into; it flips between 0 and 1.
     */
    private int next;
    /**
     * Uptime of the last refresh that actually drew, used to throttle refreshes.
     */
    private long last;
    /**
     * Posted when a refresh is throttled, so the last position is still captured.
     */
    private final Runnable trailing = this::refresh;

    ChatGlass(Context context, View source, float radius) {
        super(context);
        this.source = source;
        // Rounded background shape, also clipped by the view outline.
        setClipToOutline(true);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xfff5f8fb);
        shape.setCornerRadius(radius);
        setBackground(shape);
        backdrop = new ImageView(context);
        backdrop.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(backdrop, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        tint = new View(context);
        // Translucent wash over the blurred backdrop.
        GradientDrawable glass = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xd9ffffff, 0xe6eff5fb});
        glass.setCornerRadius(radius);
        glass.setStroke(1, 0x99ffffff);
        tint.setBackground(glass);
        addView(tint, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The blur applies only to the backdrop, so the tint and any child content stay sharp.
            backdrop.setRenderEffect(RenderEffect.createBlurEffect(14f, 14f, Shader.TileMode.CLAMP));
        }
        setElevation(3f * getResources().getDisplayMetrics().density);
    }

    void refresh() {
        // Returns early when blur is unavailable, when the panel is hidden, or when either view
        // has not been laid out yet.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || getVisibility() != VISIBLE
                || getWidth() == 0 || getHeight() == 0 || source.getWidth() == 0) return;
        long now = SystemClock.uptimeMillis();
        // At most one capture runs every 120ms, so frequent scroll callbacks cost little; a
        // throttled call schedules one trailing capture for when the interval ends.
        if (now - last < 120) { removeCallbacks(trailing); postDelayed(trailing, 120 - (now - last)); return; }
        last = now;
        getLocationInWindow(here);
        source.getLocationInWindow(there);
        // The buffer is a quarter of the panel's size, at least 1px each way: a 1080x200 panel
        // draws into 270x50, and FIT_XY stretches it back.
        int width = Math.max(1, getWidth() / 4), height = Math.max(1, getHeight() / 4);
        // Reallocates only when the size has changed, for example after the panel is resized.
        if (buffers[next] == null || buffers[next].getWidth() != width || buffers[next].getHeight() != height) {
            buffers[next] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvases[next] = new Canvas(buffers[next]);
        }
        Bitmap buffer = buffers[next];
        Canvas canvas = canvases[next];
        // Filled first so that areas the source does not cover show an opaque light color instead
        // of old pixels.
        buffer.eraseColor(0xfff3f6fa);
        canvas.save();
        canvas.scale(.25f, .25f);
        // Applied after the scale, so the offset is in full-size pixels: a panel 800px below the
        // source's top shifts by -800, which brings the part of the source behind the panel to the
        // buffer's origin.
        canvas.translate(there[0] - here[0], there[1] - here[1]);
        source.draw(canvas);
        canvas.restore();
        backdrop.setImageBitmap(buffer);
        next = 1 - next;
    }

    void clear() {
        // Cancels a trailing capture and detaches the image before dropping the buffers; the next
        // refresh allocates new ones.
        removeCallbacks(trailing); backdrop.setImageDrawable(null);
        for (int i = 0; i < buffers.length; ++i) { buffers[i] = null; canvases[i] = null; }
    }
}
