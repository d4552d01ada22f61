package minun.zte.axon30.myos_power_toys.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import minun.zte.axon30.myos_power_toys.model.LocalImage;

/**
 * Preview where the user places an image: it is drawn the way the widget draws it, a drag moves
 * its centre and, in FOREGROUND mode, a pinch changes its size.
 */
public class PositionImageView extends View {
    public enum Mode {FOREGROUND, BACKGROUND}

    public interface OnCenterListener {
        void onCenter(float centerX, float centerY, float radius);
    }

    private Bitmap bitmap;
    private Bitmap renderedBitmap;
    private float centerX = 0.5f;
    private float centerY = 0.5f;
    private float radius = 1f;
    private Mode mode = Mode.BACKGROUND;
    private boolean noCenter;
    private OnCenterListener onCenterListener;
    private float pinchStartSpan;
    private float pinchStartRadius;

    public PositionImageView(Context context) {
        super(context);
    }

    public PositionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the bitmap, or nothing when it is null; the view does not recycle it.
     */
    public void setBitmap(Context context, Bitmap bitmap) {
        this.bitmap = bitmap;
        redraw();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setCenter(float centerX, float centerY, float radius) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
        redraw();
    }

    /**
     * BACKGROUND draws the image to cover the view, FOREGROUND fits it inside and leaves the rest
     * clear.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
        redraw();
    }

    /**
     * With no centre the image is shown whole and touches change nothing.
     */
    public void setNoCenter(boolean noCenter) {
        this.noCenter = noCenter;
        redraw();
    }

    public void setOnCenterListener(OnCenterListener onCenterListener) {
        this.onCenterListener = onCenterListener;
    }

    private void redraw() {
        if (renderedBitmap != null) {
            renderedBitmap.recycle();
            renderedBitmap = null;
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        redraw();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || bitmap.isRecycled() || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (renderedBitmap == null) {
            renderedBitmap = noCenter
                    ? LocalImage.getBitmapSync(getContext(), bitmap, 0.5f, 0.5f, 1f, getWidth(), getHeight(), LocalImage.Mode.CONTAIN, 0)
                    : LocalImage.getBitmapSync(getContext(), bitmap, centerX, centerY, radius, getWidth(), getHeight(),
                    mode == Mode.FOREGROUND ? LocalImage.Mode.CONTAIN : LocalImage.Mode.COVER, 0);
        }
        canvas.drawBitmap(renderedBitmap, 0, 0, null);
    }

    /**
     * One finger puts the centre under it; two fingers in FOREGROUND mode scale the radius by how
     * far they spread.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (noCenter || bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        if (event.getPointerCount() >= 2) {
            if (mode != Mode.FOREGROUND) {
                return true;
            }
            float span = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN || pinchStartSpan == 0) {
                pinchStartSpan = span;
                pinchStartRadius = radius;
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && span > 0) {
                updateCenter(centerX, centerY, pinchStartRadius * span / pinchStartSpan);
            }
            return true;
        }
        pinchStartSpan = 0;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            updateCenter(event.getX() / getWidth(), event.getY() / getHeight(), radius);
        }
        return true;
    }

    private void updateCenter(float centerX, float centerY, float radius) {
        setCenter(clamp(centerX), clamp(centerY), clamp(radius));
        if (onCenterListener != null) {
            onCenterListener.onCenter(this.centerX, this.centerY, this.radius);
        }
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
