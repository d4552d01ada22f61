package minun.zte.axon30.myos_power_toys.utility;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BitmapPoolTest {
    private final AtomicInteger creations = new AtomicInteger();

    private Bitmap get(BitmapPool pool, String id) {
        return pool.getBitmapSync(id, (bitmapId, submitter) -> {
            creations.incrementAndGet();
            submitter.submitBitmap(bitmapId, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        });
    }

    @Test
    public void callersOfOneIdShareOneBitmapUntilItIsReleasedOrDirty() {
        BitmapPool pool = new BitmapPool();
        Bitmap first = get(pool, "a");
        assertSame(first, get(pool, "a"));
        assertEquals(1, creations.get());

        pool.markBitmapDirty("a");
        Bitmap renewed = get(pool, "a");
        assertNotSame(first, renewed);
        assertEquals(2, creations.get());

        pool.releaseBitmap(first);
        pool.releaseBitmap(first);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(first.isRecycled());
        assertFalse(renewed.isRecycled());
    }

    @Test
    public void aPoolDroppedDuringCreationAnswersNull() {
        BitmapPool pool = new BitmapPool();
        Bitmap[] created = new Bitmap[1];
        Bitmap result = pool.getBitmapSync("a", (bitmapId, submitter) -> {
            pool.dropAllBitmaps();
            created[0] = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            submitter.submitBitmap(bitmapId, created[0]);
        });
        assertNull(result);
        assertTrue(created[0].isRecycled());
    }
}
