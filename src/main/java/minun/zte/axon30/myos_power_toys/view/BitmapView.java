/*
 * Shows an image clipped to a rounded rectangle and can load it asynchronously from a BitmapPool
 * by id, handing the bitmap back to the pool when it is replaced or the view leaves the window. A
 * version counter, bumped by every image change and by detaching, lets a pool callback tell
 * whether its request is still the latest; stale results go straight back to the pool. Callbacks
 * are applied on the main thread. Detaching keeps the id, pool and creator, so attaching again
 * reloads the same bitmap.
 */
package minun.zte.axon30.myos_power_toys.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import minun.zte.axon30.myos_power_toys.PowerToysLogger;
import minun.zte.axon30.myos_power_toys.R;
import minun.zte.axon30.myos_power_toys.utility.BitmapPool;

public class BitmapView extends ImageView {
    private float cornerRadius;
    /**
     * Incremented on every image change; a pending load applies its result only if the value it
     * captured still matches.
     */
    private int bitmapVersion;
    private Bitmap currentBitmap;
    /**
     * Id, pool and creator of the pooled request shown or pending; currentBitmap is set only once
     * a load has delivered.
     */
    private String currentBitmapID;
    private BitmapPool currentBitmapPool;
    private BitmapPool.BitmapCreator currentBitmapCreator;
    /**
     * Pool used by updateBitmap; without a call to setBitmapPool first, loads are only logged and
     * dropped.
     */
    private BitmapPool bitmapPool;
    public BitmapView(Context context) {
        super(context);
        initializeView(context, null);
    }

    public BitmapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeView(context, attrs);
    }

    public BitmapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeView(context, attrs);
    }

    public BitmapView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initializeView(context, attrs);
    }

    private void initializeView(Context context, AttributeSet attrs) {
        bitmapVersion = 0;
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BitmapView);
            // getDimension returns pixels, so the XML value is converted from its unit; without
            // the attribute the corners stay square.
            cornerRadius = typedArray.getDimension(R.styleable.BitmapView_bitmapViewCornerRadius, 0);
            typedArray.recycle();
        } else {
            cornerRadius = 0;
        }
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(
                        0,
                        0,
                        view.getWidth(),
                        view.getHeight(),
                        BitmapView.this.cornerRadius
                );
            }
        });
        // Clipping to the outline is what rounds the corners of the drawn image.
        setClipToOutline(true);
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        // The outline provider reads the radius field directly; the outline is built anew with it.
        invalidateOutline();
        invalidate();
    }

    @Override
    public void setImageResource(int resId) {
        ++bitmapVersion;
        // Each setter shows the new image before releasing the pooled bitmap, so the view never
        // draws a bitmap already handed back.
        super.setImageResource(resId);
        releaseBitmap();
    }

    @Override
    public void setImageURI(Uri uri) {
        ++bitmapVersion;
        super.setImageURI(uri);
        releaseBitmap();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        ++bitmapVersion;
        super.setImageDrawable(drawable);
        releaseBitmap();
    }

    @Override
    public void setImageIcon(Icon icon) {
        ++bitmapVersion;
        super.setImageIcon(icon);
        releaseBitmap();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        ++bitmapVersion;
        super.setImageBitmap(bitmap);
        releaseBitmap();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reloads the request kept through detaching; a view that was never bound, or whose
        // request another setter replaced, skips this.
        if (currentBitmapPool != null && currentBitmapID != null && currentBitmapCreator != null) {
            setBitmap(currentBitmapPool, currentBitmapID, currentBitmapCreator);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A load still pending now is stale: its result goes back to the pool, not onto this view.
        ++bitmapVersion;
        if (currentBitmapPool != null && currentBitmap != null) {
            // Calling super keeps the overriding setter from running releaseBitmap, which would
            // clear the id, pool and creator needed to reload on reattach.
            super.setImageDrawable(null);
            Bitmap oldBitmap = currentBitmap;
            currentBitmap = null;
            currentBitmapPool.releaseBitmap(oldBitmap);
        }
        super.onDetachedFromWindow();
    }

    public void setBitmapPool(BitmapPool bitmapPool) {
        this.bitmapPool = bitmapPool;
    }
    private void releaseBitmap() {
        BitmapPool bitmapPool = currentBitmapPool;
        Bitmap bitmap = currentBitmap;
        // All fields are cleared before the pool call, so a re-entrant path cannot release the
        // same bitmap twice, and a detached view no longer reloads a request it replaced.
        currentBitmapID = null;
        currentBitmapPool = null;
        currentBitmap = null;
        currentBitmapCreator = null;
        if (bitmapPool != null && bitmap != null) {
            bitmapPool.releaseBitmap(bitmap);
        }
    }
    private void setBitmap(BitmapPool bitmapPool, String id, BitmapPool.BitmapCreator creator) {
        // Goes through the override, which bumps the version and releases the previous pooled
        // bitmap; the second increment then marks this request.
        setImageBitmap(null);
        int version = ++bitmapVersion;
        if (bitmapPool == null) {
            PowerToysLogger.L.error("Missing bitmap pool for bitmap view");
            return;
        }
        // Kept while the load is pending, so a view detached and attached again meanwhile reloads it.
        this.currentBitmapID = id;
        this.currentBitmapPool = bitmapPool;
        this.currentBitmapCreator = creator;
        bitmapPool.getBitmap(id, creator, (loadedId, bitmap) -> {
            Runnable processor = () -> {
                // Ignore results of outdated requests, handing their bitmaps back to the pool
                if (version != bitmapVersion) {
                    if (bitmap != null)
                        bitmapPool.releaseBitmap(bitmap);
                    return;
                }
                // Releases any pooled bitmap this view still holds before recording the new one.
                releaseBitmap();
                if (bitmap != null) {
                    this.currentBitmapID = loadedId;
                    this.currentBitmapPool = bitmapPool;
                    this.currentBitmap = bitmap;
                    this.currentBitmapCreator = creator;
                    // Calling super keeps the override from bumping the version and releasing the
                    // bitmap just stored.
                    super.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                }
            };
            // Callbacks arriving off the main thread are posted to it, so view state changes only
            // there.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                processor.run();
            } else {
                new Handler(Looper.getMainLooper()).post(processor);
            }
        });
    }

    /**
     * Loads through the pool set by setBitmapPool. The view is cleared at once, and the bitmap
     * appears when the pool delivers.
     */
    public void updateBitmap(String itemID, BitmapPool.BitmapCreator creator) {
        setBitmap(bitmapPool, itemID, creator);
    }
}
