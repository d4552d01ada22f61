/*
 * Tests BitmapPool's sharing and lifetime rules. A request names an id and gives a creator, which
 * hands its result back through the submitter; the shared creations counter shows how often a
 * creator actually ran. The tests cover sharing one id, marking an id dirty, recycling after the
 * last release, dropAllBitmaps, null results and the Uri variant. Recycling becomes visible only
 * after the main looper is advanced, so the tests idle it three seconds before checking.
 */
package minun.zte.axon30.myos_power_toys.utility;

import static minun.zte.axon30.myos_power_toys.Host.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BitmapPoolTest {
    /**
     * JUnit makes a new test instance for each test method, so this count starts at zero in every
     * test.
     */
    private final AtomicInteger creations = new AtomicInteger();

    private Bitmap get(BitmapPool pool, String id) {
        // getBitmapSync returns the submitted bitmap; the counter rises only when the pool calls
        // the creator.
        return pool.getBitmapSync(id, (bitmapId, submitter) -> {
            creations.incrementAndGet();
            submitter.submitBitmap(bitmapId, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        });
    }

    @Test
    public void callersOfOneIdShareOneBitmapUntilItIsReleasedOrDirty() {
        BitmapPool pool = new BitmapPool();
        Bitmap first = get(pool, "a");
        // A second request for the same id gets the same instance without running the creator
        // again.
        assertSame(first, get(pool, "a"));
        assertEquals(1, creations.get());

        // Marking the id dirty makes the next request create a new bitmap, while the old one stays
        // with its holders.
        pool.markBitmapDirty("a");
        Bitmap renewed = get(pool, "a");
        assertNotSame(first, renewed);
        assertEquals(2, creations.get());

        pool.releaseBitmap(first);
        // Two gets of first need two releases before it can be recycled.
        pool.releaseBitmap(first);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(first.isRecycled());
        // renewed still has one holder, so it survives.
        assertFalse(renewed.isRecycled());
    }

    @Test
    public void aPoolDroppedDuringCreationAnswersNull() {
        BitmapPool pool = new BitmapPool();
        Bitmap[] created = new Bitmap[1];
        Bitmap result = pool.getBitmapSync("a", (bitmapId, submitter) -> {
            // The pool is dropped while the creator is still running, so the late bitmap is
            // recycled and the caller gets null.
            pool.dropAllBitmaps();
            created[0] = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            submitter.submitBitmap(bitmapId, created[0]);
        });
        assertNull(result);
        assertTrue(created[0].isRecycled());
    }

    @Test
    public void aFailedCreationLetsTheNextRequestCreateAgain() throws Exception {
        BitmapPool pool = new BitmapPool();
        boolean[] answered = new boolean[2];
        Bitmap[] answer = new Bitmap[1];
        // A null submission still reaches the callback, and it must not be kept as the id's
        // result: the second request runs its creator again.
        pool.getBitmap("a", (bitmapId, submitter) -> submitter.submitBitmap(bitmapId, null), (bitmapId, bitmap) -> answered[0] = true);
        waitFor(() -> answered[0]);
        pool.getBitmap("a", (bitmapId, submitter) -> submitter.submitBitmap(bitmapId, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)),
                (bitmapId, bitmap) -> answer[0] = bitmap);
        waitFor(() -> answer[0] != null);

        BitmapPool.BitmapUri[] uriAnswer = new BitmapPool.BitmapUri[1];
        // The Uri variant follows the same rule with a null BitmapUri and a null recycler.
        pool.getBitmapUri("b", (bitmapId, submitter) -> submitter.submitBitmapUri(bitmapId, null, null),
                (bitmapId, bitmapUri, recycler) -> answered[1] = true);
        waitFor(() -> answered[1]);
        pool.getBitmapUri("b", (bitmapId, submitter) -> submitter.submitBitmapUri(bitmapId,
                new BitmapPool.BitmapUri(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), Uri.parse("content://b")), uri -> {
                }), (bitmapId, bitmapUri, recycler) -> uriAnswer[0] = bitmapUri);
        waitFor(() -> uriAnswer[0] != null);
    }

    @Test
    public void aReleasedAndRecycledUriBitmapIsCreatedAgain() throws Exception {
        BitmapPool pool = new BitmapPool();
        BitmapPool.BitmapUri[] answer = new BitmapPool.BitmapUri[1];
        BitmapPool.BitmapUriCreator creator = (bitmapId, submitter) -> submitter.submitBitmapUri(bitmapId,
                new BitmapPool.BitmapUri(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), Uri.parse("content://a")), uri -> {
                });
        pool.getBitmapUri("a", creator, (bitmapId, bitmapUri, recycler) -> answer[0] = bitmapUri);
        waitFor(() -> answer[0] != null);
        Bitmap first = answer[0].getBitmap();
        // The single get is matched by a single release, so after the delay the bitmap is
        // recycled.
        pool.releaseBitmap(first);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(first.isRecycled());

        answer[0] = null;
        // The id must not hand back its recycled bitmap; the creator runs again and gives a live
        // one.
        pool.getBitmapUri("a", creator, (bitmapId, bitmapUri, recycler) -> answer[0] = bitmapUri);
        waitFor(() -> answer[0] != null);
        assertNotNull(answer[0].getBitmap());
        assertFalse(answer[0].getBitmap().isRecycled());
    }

    @Test
    public void aHeldBitmapIsRecycledAfterItsLastReleaseBesideAnEmptyReplacedOne() {
        BitmapPool pool = new BitmapPool();
        Bitmap replaced = get(pool, "a");
        pool.markBitmapDirty("a");
        // After the dirty mark the id holds no new bitmap yet, and releasing the one holder of the
        // old bitmap still recycles it.
        pool.releaseBitmap(replaced);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(replaced.isRecycled());

        Bitmap current = get(pool, "a");
        assertSame(current, get(pool, "a"));
        pool.releaseBitmap(current);
        // Two gets again need two releases.
        pool.releaseBitmap(current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(current.isRecycled());
    }

    @Test
    public void aDroppedPoolAnswersLaterRequestsWithNull() {
        BitmapPool pool = new BitmapPool();
        pool.dropAllBitmaps();
        // The placeholder starts non-null, so a null afterwards proves the callback ran during the
        // getBitmap call itself.
        Bitmap[] answer = {Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)};
        pool.getBitmap("a", (bitmapId, submitter) -> submitter.submitBitmap(bitmapId, null), (bitmapId, bitmap) -> answer[0] = bitmap);
        assertNull(answer[0]);
    }
}
