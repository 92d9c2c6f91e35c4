package com.galretra.horrorcam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galretra.horrorcam.interfaces.OnSingleStickerClickListener;

/**
 * A sticker on canvasView: it starts at a fixed size in the middle, a drag moves it, and a drag
 * on the corner handle resizes it. Its control items (a border and the handle) are drawn until
 * they are hidden. A tap without a drag reports the view's id to the listener.
 */
public class StickerImageView extends ImageView {
    private OnSingleStickerClickListener onSingleStickerClickListener;
    private boolean controlItemsHidden;
    private boolean dragged, resizing;
    private float lastX, lastY;
    private final float handleRadius;
    private final int touchSlop;
    private final Paint borderPaint = new Paint(), handlePaint = new Paint();

    public StickerImageView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        handleRadius = 12 * density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        int size = (int) (100 * density);
        setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        // The image stays inside the border, and the handle inside the view.
        setPadding((int) handleRadius, (int) handleRadius, (int) handleRadius, (int) handleRadius);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        borderPaint.setColor(Color.WHITE);
        handlePaint.setColor(Color.rgb(255, 179, 0));
    }

    public void setOnSingleStickerClickListener(OnSingleStickerClickListener listener) {
        onSingleStickerClickListener = listener;
    }

    public void setControlItemsHidden(boolean hidden) {
        controlItemsHidden = hidden;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!controlItemsHidden) {
            float r = handleRadius;
            canvas.drawRect(r, r, getWidth() - r, getHeight() - r, borderPaint);
            canvas.drawCircle(getWidth() - r, getHeight() - r, r, handlePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getRawX(), y = event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = false;
                resizing = !controlItemsHidden && event.getX() >= getWidth() - 2 * handleRadius
                        && event.getY() >= getHeight() - 2 * handleRadius;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - lastX, dy = y - lastY;
                if (!dragged && Math.hypot(dx, dy) < touchSlop)
                    return true;
                dragged = true;
                if (resizing) {
                    // The view grows round its centre, so half the growth follows the finger.
                    ViewGroup.LayoutParams params = getLayoutParams();
                    int min = (int) (4 * handleRadius);
                    int width = Math.max(min, params.width + (int) dx);
                    int height = Math.max(min, params.height + (int) dy);
                    setTranslationX(getTranslationX() + (width - params.width) / 2f);
                    setTranslationY(getTranslationY() + (height - params.height) / 2f);
                    params.width = width;
                    params.height = height;
                    setLayoutParams(params);
                } else {
                    setTranslationX(getTranslationX() + dx);
                    setTranslationY(getTranslationY() + dy);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!dragged)
                    onSingleStickerClickListener.onSingleStickerClickListener(getId());
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }
}
