/*
 * Tests how BitmapView loads its bitmap through its own BitmapPool as it is attached to and
 * detached from a window. load submits a new 4x4 bitmap under id "a" and keeps it in created, so
 * tests can check later whether it was recycled. shown reads what the view currently displays, or
 * null. The tests check that a view shows its image again after being attached again, and that a
 * load finishing after detach goes back to the pool.
 */
package minun.zte.axon30.myos_power_toys.view;

import static minun.zte.axon30.myos_power_toys.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import minun.zte.axon30.myos_power_toys.utility.BitmapPool;

@RunWith(RobolectricTestRunner.class)
public class BitmapViewTest {
    private final Bitmap[] created = new Bitmap[1];

    private static FrameLayout shownParent() {
        // The parent is made the content of a resumed activity, so adding the view attaches it to
        // a window.
        FrameLayout parent = new FrameLayout(Robolectric.buildActivity(Activity.class).setup().get());
        ((Activity) parent.getContext()).setContentView(parent);
        return parent;
    }

    private BitmapView attachedView(FrameLayout parent) {
        BitmapView view = new BitmapView(parent.getContext());
        view.setBitmapPool(new BitmapPool());
        parent.addView(view);
        return view;
    }

    private static Bitmap shown(BitmapView view) {
        // Gives null when the view shows no BitmapDrawable, the sign that nothing is displayed.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    private void load(BitmapView view) {
        // Creation finishes asynchronously, so callers wait before reading created or the view.
        view.updateBitmap("a", (bitmapId, submitter) -> {
            created[0] = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            submitter.submitBitmap(bitmapId, created[0]);
        });
    }

    @Test
    public void aViewAttachedAgainShowsItsImageAgain() throws Exception {
        FrameLayout parent = shownParent();
        BitmapView view = attachedView(parent);
        load(view);
        waitFor(() -> shown(view) != null);

        parent.removeView(view);
        // Detaching clears the image at once.
        assertNull(shown(view));
        parent.addView(view);
        // Attaching again reloads the image without a new updateBitmap call.
        waitFor(() -> shown(view) != null);
    }

    @Test
    public void aLoadThatEndsAfterTheViewIsDetachedGoesBackToThePool() throws Exception {
        FrameLayout parent = shownParent();
        BitmapView view = attachedView(parent);
        load(view);
        // The view is detached before the load can finish.
        parent.removeView(view);
        waitFor(() -> created[0] != null);
        // The short sleep and idle() let the late submission reach the main thread before the view
        // is checked.
        Thread.sleep(50);
        idle();
        assertNull(shown(view));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After three seconds on the main looper the late bitmap has been recycled, so it went
        // back to the pool and not to the detached view.
        assertTrue(created[0].isRecycled());

        parent.addView(view);
        // Attaching again still loads an image for the same id.
        waitFor(() -> shown(view) != null);
    }
}
