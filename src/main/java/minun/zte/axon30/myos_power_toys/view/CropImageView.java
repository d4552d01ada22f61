/*
 * Lets the user pick a crop of an image by dragging the edges of a frame drawn over it. The image
 * is scaled to fit inside the view and centred in imageRect, which is recomputed whenever the
 * image or the view size changes. The four crop fractions turn into the pixel frame through
 * getFrame, and both drawing and touch handling use that frame. A touch grabs the edges near it,
 * each move clamps the grabbed edges and reports the new fractions to the listener, and lifting
 * the finger lets go.
 */
package minun.zte.axon30.myos_power_toys.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows an image whole with a crop frame over it whose edges the user drags. Each crop value is
 * the fraction of the image's width or height cut off at that side.
 */
public class CropImageView extends View {
    /**
     * The frame keeps at least this fraction of the image on each axis, so it never turns inside
     * out.
     */
    private static final float MIN_FRAME_SIZE = 0.1f;
    /**
     * Distance in dp within which a touch grabs an edge; at a density of 3 it is 72 px.
     */
    private static final float TOUCH_SLOP_DP = 24f;

    public interface OnCropListener {
        void onCrop(float left, float top, float right, float bottom);
    }

    private Drawable drawable;
    private float cropLeft, cropTop, cropRight, cropBottom;
    private OnCropListener onCropListener;
    private final RectF imageRect = new RectF();
    /**
     * Which edges the current gesture moves; set on ACTION_DOWN and cleared by any action that is
     * neither down nor move.
     */
    private boolean draggingLeft, draggingTop, draggingRight, draggingBottom;
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint();

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Translucent black for the parts outside the frame, and a white 2 dp outline for the
        // frame itself.
        shadePaint.setColor(0x99000000);
        framePaint.setColor(0xffffffff);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * Shows the image with nothing cut off; null clears it.
     */
    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        cropLeft = cropTop = cropRight = cropBottom = 0;
        // The new image can have a different intrinsic size, so the fitted rectangle and the
        // drawable's bounds are recomputed even though the view size is unchanged.
        updateImageRect();
        invalidate();
    }

    public float getCropLeft() {
        return cropLeft;
    }

    public float getCropTop() {
        return cropTop;
    }

    public float getCropRight() {
        return cropRight;
    }

    public float getCropBottom() {
        return cropBottom;
    }

    public void setOnCropListener(OnCropListener onCropListener) {
        this.onCropListener = onCropListener;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        updateImageRect();
    }

    /**
     * Fits the whole image into the view, centred.
     */
    private void updateImageRect() {
        imageRect.setEmpty();
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // The smaller of the two scale factors fits the whole image. For a 1000x500 view and a
        // 400x400 image the scale is min(2.5, 1.25) = 1.25, giving a 500x500 image at 250,0 to
        // 750,500.
        float scale = Math.min(getWidth() * 1f / drawable.getIntrinsicWidth(), getHeight() * 1f / drawable.getIntrinsicHeight());
        float width = drawable.getIntrinsicWidth() * scale;
        float height = drawable.getIntrinsicHeight() * scale;
        imageRect.set((getWidth() - width) / 2, (getHeight() - height) / 2, (getWidth() + width) / 2, (getHeight() + height) / 2);
        // The drawable draws itself at these bounds in onDraw, so they must follow imageRect.
        drawable.setBounds(Math.round(imageRect.left), Math.round(imageRect.top), Math.round(imageRect.right), Math.round(imageRect.bottom));
    }

    private RectF getFrame() {
        // Fractions become pixels against the image, not the view: with imageRect 250..750 and
        // cropLeft 0.1 the frame's left edge is at 300.
        return new RectF(imageRect.left + cropLeft * imageRect.width(), imageRect.top + cropTop * imageRect.height(),
                imageRect.right - cropRight * imageRect.width(), imageRect.bottom - cropBottom * imageRect.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawable == null || imageRect.isEmpty()) {
            return;
        }
        drawable.draw(canvas);
        RectF frame = getFrame();
        // The top and bottom bands span the full image width, and the side bands only the frame's
        // height, so no part of the shade is drawn twice.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frame.top, shadePaint);
        canvas.drawRect(imageRect.left, frame.bottom, imageRect.right, imageRect.bottom, shadePaint);
        canvas.drawRect(imageRect.left, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, imageRect.right, frame.bottom, shadePaint);
        canvas.drawRect(frame, framePaint);
    }

    /**
     * A touch near an edge of the frame grabs that edge (two at a corner) until the finger lifts.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (imageRect.isEmpty()) {
            // With no image shown, a false return here means the view receives none of the
            // gesture's later events.
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                RectF frame = getFrame();
                float slop = TOUCH_SLOP_DP * getResources().getDisplayMetrics().density;
                draggingLeft = Math.abs(x - frame.left) < slop;
                // Left wins over right, and top over bottom, when a small frame puts both edges
                // within reach of the touch.
                draggingRight = !draggingLeft && Math.abs(x - frame.right) < slop;
                draggingTop = Math.abs(y - frame.top) < slop;
                draggingBottom = !draggingTop && Math.abs(y - frame.bottom) < slop;
                // When no edge is near, returning false gives up the gesture, so no ACTION_MOVE
                // arrives to change the crop.
                return draggingLeft || draggingRight || draggingTop || draggingBottom;
            case MotionEvent.ACTION_MOVE:
                float fractionX = (x - imageRect.left) / imageRect.width();
                float fractionY = (y - imageRect.top) / imageRect.height();
                if (draggingLeft) {
                    // Each edge may move at most to MIN_FRAME_SIZE short of the opposite edge:
                    // with cropRight at 0.2, cropLeft is capped at 0.7, and it never goes below 0.
                    cropLeft = clamp(fractionX, 1 - cropRight - MIN_FRAME_SIZE);
                }
                if (draggingRight) {
                    cropRight = clamp(1 - fractionX, 1 - cropLeft - MIN_FRAME_SIZE);
                }
                if (draggingTop) {
                    cropTop = clamp(fractionY, 1 - cropBottom - MIN_FRAME_SIZE);
                }
                if (draggingBottom) {
                    cropBottom = clamp(1 - fractionY, 1 - cropTop - MIN_FRAME_SIZE);
                }
                invalidate();
                if (onCropListener != null) {
                    onCropListener.onCrop(cropLeft, cropTop, cropRight, cropBottom);
                }
                return true;
            default:
                // Lifting, cancelling or a second finger (ACTION_POINTER_DOWN lands here too) ends
                // the drag.
                draggingLeft = draggingTop = draggingRight = draggingBottom = false;
                return true;
        }
    }

    private static float clamp(float value, float maximum) {
        return Math.max(0f, Math.min(maximum, value));
    }
}
