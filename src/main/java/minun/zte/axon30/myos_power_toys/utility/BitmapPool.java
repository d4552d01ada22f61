/*
 * Keeps a reference-counted cache of bitmaps keyed by string id. Missing bitmaps are made by
 * caller-supplied creators, and results go to submitter callbacks. Each id maps to a BitmapRecord
 * that merges concurrent requests into one creation and keeps the current BitmapReference plus
 * replaced ones still held by callers, so a bitmap is recycled only after its last holder releases
 * it. The asynchronous entry points run creators on a four-thread executor and post results back
 * to the requesting thread's Looper; getBitmapSync returns only what the creator delivers before
 * it returns. A rising request time orders ids in strongLruList, and cleanUpBitmaps trims that
 * list and forgets records that hold nothing.
 */
package minun.zte.axon30.myos_power_toys.utility;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import minun.zte.axon30.myos_power_toys.PowerToysLogger;
import minun.zte.axon30.myos_power_toys.utility.lock.SpinLock;

/**
 * Two kinds of lock are in play: the pool's ReentrantLock guards the maps and the time counter,
 * and each record's own lock guards that record. The pool lock is taken before a record lock,
 * never the reverse, and record callbacks that finish a creation take only the record lock.
 */
public class BitmapPool {
    /**
     * Given to URI submitters so that whoever keeps a BitmapReference built from a BitmapUri can
     * later ask for that URI to be removed when the bitmap is dropped.
     */
    public interface BitmapUriRecycler {
        void removeBitmapUri(Uri uri);
    }

    /**
     * bitmapUri and the recycler may both be null; a null bitmapUri means nothing could be
     * delivered for the id.
     */
    public interface BitmapUriSubmitter {
        void submitBitmapUri(String id, BitmapUri bitmapUri, BitmapUriRecycler bitmapUriRecycler);
    }

    /**
     * input is null when the record was dropped or the creator produced nothing, so
     * implementations must accept null.
     */
    public interface BitmapSubmitter {
        void submitBitmap(String id, Bitmap input);
    }

    /**
     * A creator must call submitter exactly once; until it does, the record stays marked as
     * creating, later requests for the id queue up unanswered, and cleanup can never remove the
     * record.
     */
    public interface BitmapCreator {
        void createBitmap(String id, BitmapSubmitter submitter);
    }

    public interface BitmapUriCreator {
        void createBitmapUri(String id, BitmapUriSubmitter submitter);
    }

    /**
     * Per-id state. A request either gets the ready bitmap, joins a creation already in flight, or
     * starts a new one. Creator callbacks can come back on another thread, so state changes happen
     * under the record lock, and submitters are called only after that lock is released.
     */
    private static class BitmapRecord {
        String id;
        boolean dropped;
        SpinLock lock;
        /**
         * True from the moment a creation starts until its callback runs; while set,
         * hasNoPendingOrReadyBitmap reports the record as busy.
         */
        boolean creating;
        /**
         * The pool's LRU key for this record, used to find and remove its old strongLruList entry
         * on the next request.
         */
        int time;
        BitmapReference bitmapReference;
        /**
         * References replaced by a newer bitmap or marked dirty, kept here while callers still
         * hold their bitmaps, so that a later release can find them.
         */
        List<BitmapReference> droppedBitmapReferenceList;
        /**
         * Non-null only while a plain bitmap creation is pending; callers arriving in that window
         * are appended and served by the same creation.
         */
        List<BitmapSubmitter> bitmapSubmitterList;
        List<BitmapUriSubmitter> bitmapUriSubmitterList;

        public BitmapRecord(String id) {
            this.id = id;
            this.creating = false;
            this.dropped = false;
            this.lock = new SpinLock();
            this.time = 0;
            this.bitmapReference = null;
            this.bitmapSubmitterList = null;
            this.bitmapUriSubmitterList = null;
            this.droppedBitmapReferenceList = new ArrayList<>();
        }

        /**
         * Answers whether cleanup may forget this record: it must not be creating, and neither the
         * current reference nor any replaced one may still have a live bitmap.
         */
        public boolean hasNoPendingOrReadyBitmap() {
            if (this.creating) return false;
            if (this.bitmapReference == null || this.bitmapReference.isEmpty()) {
                for (int i = 0; i < this.droppedBitmapReferenceList.size(); i++) {
                    if (!this.droppedBitmapReferenceList.get(i).isEmpty()) return false;
                }
                return true;
            } else
                return false;
        }

        /**
         * Terminal: once dropped, every later getBitmap or getBitmapUri answers null, and a
         * creation that finishes afterwards recycles its result instead of storing it.
         */
        public void dropBitmaps() {
            this.lock.lock();
            try {
                this.dropped = true;
                if (this.bitmapReference != null && !this.bitmapReference.isEmpty()) {
                    this.bitmapReference.dropBitmap();
                    this.bitmapReference = null;
                }
                for (int i = 0; i < this.droppedBitmapReferenceList.size(); ++i) {
                    BitmapReference bb = this.droppedBitmapReferenceList.get(i);
                    if (!bb.isEmpty())
                        bb.dropBitmap();
                }
                this.droppedBitmapReferenceList.clear();
            } finally {
                this.lock.unlock();
            }
        }

        /**
         * Moves the current reference aside so the next request creates a fresh bitmap, while
         * callers already holding the old one can still release it. Dropped records are left
         * untouched.
         */
        public void markAsDirty() {
            this.lock.lock();
            try {
                if (this.dropped)
                    return;
                if (this.bitmapReference != null) {
                    this.droppedBitmapReferenceList.add(this.bitmapReference);
                    this.bitmapReference = null;
                }
            } finally {
                this.lock.unlock();
            }
        }

        /**
         * The caller is handed one retain on the bitmap it receives and is expected to release it
         * later.
         */
        public void getBitmap(int time, BitmapCreator creator, BitmapSubmitter submitter) {
            this.lock.lock();
            boolean locked = true;
            try {
                if (this.dropped) {
                    this.lock.unlock();
                    locked = false;
                    try {
                        submitter.submitBitmap(this.id, null);
                    } catch (Exception exception) {
                        PowerToysLogger.L.error(exception);
                    }
                    return;
                }
                // Stamped before any early return, so even a request that joins a pending creation
                // moves the record's recency.
                this.time = time;
                if (this.bitmapReference != null) {
                    // A reference whose bitmap was recycled, for example by a delayed release, is
                    // parked in the replaced list and treated as missing, so a new creation starts
                    // below.
                    if (!this.bitmapReference.isEmpty()) {
                        Bitmap bitmap = this.bitmapReference.retainBitmap();
                        this.lock.unlock();
                        locked = false;
                        try {
                            submitter.submitBitmap(this.id, bitmap);
                        } catch (Exception exception) {
                            PowerToysLogger.L.error(exception);
                        }
                        return;
                    } else {
                        this.droppedBitmapReferenceList.add(this.bitmapReference);
                        this.bitmapReference = null;
                    }
                }
                // Another plain request is already creating, so this submitter waits for that
                // result instead of starting a second creation.
                if (this.bitmapSubmitterList != null) {
                    this.bitmapSubmitterList.add(submitter);
                    return;
                }
                // A URI creation is pending; the adapter strips the URI so this plain caller
                // shares that creation's bitmap.
                if (this.bitmapUriSubmitterList != null) {
                    this.bitmapUriSubmitterList.add((String id, BitmapUri bitmapUri, BitmapUriRecycler bitmapUriRecycler) -> {
                        submitter.submitBitmap(id, bitmapUri != null ? bitmapUri.getBitmap() : null);
                    });
                    return;
                }
                this.bitmapSubmitterList = new ArrayList<>();
                this.bitmapSubmitterList.add(submitter);
                this.creating = true;
                // The local copy lets the callback tell whether the record's list is still the one
                // this creation started, and it keeps the waiting submitters after the field is
                // cleared.
                List<BitmapSubmitter> bitmapSubmitterList = this.bitmapSubmitterList;
                // The lock is released before calling the creator, because a creator may submit
                // synchronously and the callback below takes the same lock.
                this.lock.unlock();
                locked = false;
                BitmapRecord currentRecord = this;
                creator.createBitmap(this.id, (String id, Bitmap bitmap) -> {
                    currentRecord.lock.lock();
                    BitmapReference newBitmapReference = null;
                    try {
                        // Read under the lock, so a drop that happened while the creator ran is
                        // seen here.
                        boolean dropped = this.dropped;
                        if (currentRecord.bitmapReference != null)
                            currentRecord.droppedBitmapReferenceList.add(currentRecord.bitmapReference);
                        currentRecord.creating = false;
                        // The field is cleared only if it still points to this creation's list, so
                        // the next request starts a new creation instead of joining a finished
                        // one.
                        if (currentRecord.bitmapSubmitterList == bitmapSubmitterList)
                            currentRecord.bitmapSubmitterList = null;
                        if (bitmap != null) {
                            if (dropped) {
                                bitmap.recycle();
                                return;
                            }
                            // The new reference starts with a count of one, held by this callback.
                            // Each waiting submitter then gets its own retain, and that first hold
                            // is released at the end, so with two waiters the count goes 1, 3,
                            // then 2.
                            newBitmapReference = new BitmapReference(bitmap, null, null);
                            currentRecord.bitmapReference = newBitmapReference;
                        }
                    } finally {
                        currentRecord.lock.unlock();
                        if (newBitmapReference != null) {
                            for (BitmapSubmitter bitmapSubmitter : bitmapSubmitterList) {
                                try {
                                    bitmapSubmitter.submitBitmap(id, newBitmapReference.retainBitmap());
                                } catch (Exception exception) {
                                    PowerToysLogger.L.error(exception);
                                }
                            }
                            newBitmapReference.releaseBitmap();
                        } else {
                            // Reached when the creator gave null or the record was dropped in the
                            // meantime, in which case the bitmap was recycled above; every waiter
                            // is still answered, with null.
                            for (BitmapSubmitter bitmapSubmitter : bitmapSubmitterList) {
                                try {
                                    bitmapSubmitter.submitBitmap(id, null);
                                } catch (Exception exception) {
                                    PowerToysLogger.L.error(exception);
                                }
                            }
                        }
                    }
                });
            } finally {
                if (locked)
                    this.lock.unlock();
            }
        }

        /**
         * Like getBitmap, but the caller receives the bitmap with its URI, plus a retain that it
         * must release.
         */
        public void getBitmapUri(int time, BitmapUriCreator creator, BitmapUriSubmitter submitter) {
            this.lock.lock();
            boolean locked = true;
            try {
                if (this.dropped) {
                    this.lock.unlock();
                    locked = false;
                    try {
                        submitter.submitBitmapUri(this.id, null, null);
                    } catch (Exception exception) {
                        PowerToysLogger.L.error(exception);
                    }
                    return;
                }
                this.time = time;
                if (this.bitmapReference != null) {
                    // A reference built by the plain path has no URI, so it is set aside even when
                    // its bitmap is still live, and a URI creation starts instead.
                    if (this.bitmapReference.isUriAvailable() && !this.bitmapReference.isEmpty()) {
                        BitmapUri bitmapUri = this.bitmapReference.retainBitmapUri();
                        this.lock.unlock();
                        locked = false;
                        try {
                            submitter.submitBitmapUri(this.id, bitmapUri, null);
                        } catch (Exception exception) {
                            PowerToysLogger.L.error(exception);
                        }
                        return;
                    } else {
                        this.droppedBitmapReferenceList.add(this.bitmapReference);
                        this.bitmapReference = null;
                    }
                }
                // Only pending URI creations are joined here; a pending plain creation cannot
                // supply a URI, so a separate URI creation starts.
                if (this.bitmapUriSubmitterList != null) {
                    this.bitmapUriSubmitterList.add(submitter);
                    return;
                }
                this.bitmapUriSubmitterList = new ArrayList<>();
                this.bitmapUriSubmitterList.add(submitter);
                this.creating = true;
                List<BitmapUriSubmitter> bitmapUriSubmitterList = this.bitmapUriSubmitterList;
                this.lock.unlock();
                locked = false;
                BitmapRecord currentRecord = this;
                creator.createBitmapUri(this.id, (String id, BitmapUri bitmapUri, BitmapUriRecycler bitmapUriRecycler) -> {
                    currentRecord.lock.lock();
                    BitmapReference newBitmapReference = null;
                    try {
                        boolean dropped = this.dropped;
                        if (currentRecord.bitmapReference != null)
                            currentRecord.droppedBitmapReferenceList.add(currentRecord.bitmapReference);
                        currentRecord.creating = false;
                        if (currentRecord.bitmapUriSubmitterList == bitmapUriSubmitterList)
                            currentRecord.bitmapUriSubmitterList = null;
                        if (bitmapUri != null) {
                            Bitmap bitmap = bitmapUri.getBitmap();
                            if (bitmap != null) {
                                // A result that arrives after a drop is discarded: the bitmap is
                                // recycled and its URI is handed back to the recycler that came
                                // with it.
                                if (dropped) {
                                    bitmap.recycle();
                                    Uri uri = bitmapUri.getUri();
                                    if (uri != null)
                                        bitmapUriRecycler.removeBitmapUri(uri);
                                    return;
                                }
                                // The recycler is stored with the reference so that dropBitmap can
                                // later remove the URI.
                                newBitmapReference = new BitmapReference(bitmap, bitmapUri.getUri(), bitmapUriRecycler);
                                currentRecord.bitmapReference = newBitmapReference;
                            }
                        }
                    } finally {
                        currentRecord.lock.unlock();
                        if (newBitmapReference != null) {
                            for (BitmapUriSubmitter bitmapUriSubmitter : bitmapUriSubmitterList) {
                                try {
                                    bitmapUriSubmitter.submitBitmapUri(id, newBitmapReference.retainBitmapUri(), null);
                                } catch (Exception exception) {
                                    PowerToysLogger.L.error(exception);
                                }
                            }
                            newBitmapReference.releaseBitmap();
                        } else {
                            for (BitmapUriSubmitter bitmapUriSubmitter : bitmapUriSubmitterList) {
                                try {
                                    bitmapUriSubmitter.submitBitmapUri(id, null, null);
                                } catch (Exception exception) {
                                    PowerToysLogger.L.error(exception);
                                }
                            }
                        }
                    }
                });
            } finally {
                if (locked)
                    this.lock.unlock();
            }
        }

        /**
         * Releases one hold on whichever reference owns this bitmap. Returns true if the replaced
         * reference that held it became empty, which tells the pool to stop mapping the bitmap.
         */
        public boolean releaseBitmap(Bitmap bitmap) {
            this.lock.lock();
            try {
                if (this.bitmapReference != null && this.bitmapReference.bitmap == bitmap) {
                    this.bitmapReference.releaseBitmap();
                    if (this.bitmapReference.isEmpty())
                        this.bitmapReference = null;
                }
                // Empty references are first collected and then removed in a second loop, because
                // removing from the list while iterating it would throw
                // ConcurrentModificationException.
                Set<BitmapReference> emptyReferenceSet = new HashSet<>();
                boolean released = false;
                for (BitmapReference bb : this.droppedBitmapReferenceList) {
                    if (bb.bitmap == bitmap) {
                        bb.releaseBitmap();
                        // The or keeps the result true if any matching replaced reference emptied,
                        // even when several references share the bitmap.
                        released |= bb.isEmpty();
                    }
                    if (bb.isEmpty())
                        emptyReferenceSet.add(bb);
                }
                for (BitmapReference bb : emptyReferenceSet)
                    this.droppedBitmapReferenceList.remove(bb);
                return released;
            } finally {
                this.lock.unlock();
            }
        }
    }

    /**
     * Counts holders of one bitmap. When the count reaches zero, the bitmap is recycled at once on
     * a thread without a Looper, or two seconds later through a Handler on a Looper thread.
     */
    public static class BitmapReference {
        Bitmap bitmap;
        Uri uri;
        BitmapUriRecycler bitmapUriRecycler;
        int referenceCount;
        /**
         * Bumped on every retain and drop, so a delayed recycle compares it to the value it saved
         * and does nothing if the bitmap was retained again in the meantime.
         */
        int version;

        public BitmapReference(Bitmap bitmap, Uri uri, BitmapUriRecycler bitmapUriRecycler) {
            this.bitmap = bitmap;
            this.uri = uri;
            this.bitmapUriRecycler = bitmapUriRecycler;
            this.referenceCount = 1;
            this.version = 0;
        }

        /**
         * Forced release regardless of count: it recycles now and removes the URI through its
         * recycler, and the version bump cancels any pending delayed recycle.
         */
        public void dropBitmap() {
            ++this.version;
            this.referenceCount = 0;
            Bitmap droppedBitmap = this.bitmap;
            this.bitmap = null;
            if (droppedBitmap != null && !droppedBitmap.isRecycled())
                droppedBitmap.recycle();
            Uri droppedUri = this.uri;
            if (droppedUri != null) {
                BitmapUriRecycler droppedRecycler = this.bitmapUriRecycler;
                if (droppedRecycler != null) {
                    this.uri = null;
                    this.bitmapUriRecycler = null;
                    droppedRecycler.removeBitmapUri(droppedUri);
                } else
                    this.uri = null;
            }
        }

        public Bitmap retainBitmap() {
            ++this.version;
            ++this.referenceCount;
            return this.bitmap;
        }

        /**
         * Returns null without counting a hold when there is no URI, so callers that get null must
         * not release anything.
         */
        public BitmapUri retainBitmapUri() {
            if (this.uri == null)
                return null;
            ++this.version;
            ++this.referenceCount;
            return new BitmapUri(this.bitmap, this.uri);
        }

        /**
         * Extra releases below zero are ignored. For example, a count of 2 goes to 1 with no
         * effect, then to 0, which schedules the recycle.
         */
        public void releaseBitmap() {
            if (this.referenceCount <= 0)
                return;
            --this.referenceCount;
            if (this.referenceCount == 0) {
                if (this.bitmap != null && !this.bitmap.isRecycled()) {
                    final int releasedVersion = this.version;
                    // Without a Looper there is no way to delay, so the bitmap is recycled right
                    // away.
                    if (Looper.myLooper() == null) {
                        Bitmap oldBitmap = this.bitmap;
                        if (oldBitmap != null && !oldBitmap.isRecycled()) {
                            this.bitmap = null;
                            oldBitmap.recycle();
                        }
                    } else
                        new Handler(Looper.myLooper()).postDelayed(() -> {
                            if (releasedVersion != this.version)
                                return;
                            Bitmap oldBitmap = this.bitmap;
                            if (oldBitmap != null && !oldBitmap.isRecycled()) {
                                this.bitmap = null;
                                oldBitmap.recycle();
                            }
                        }, 2000);
                }
            }
        }

        /**
         * A recycled bitmap counts as empty even while the field still points to it.
         */
        public boolean isEmpty() {
            return this.bitmap == null || this.bitmap.isRecycled();
        }

        public boolean isUriAvailable() {
            return this.uri != null;
        }
    }

    /**
     * Immutable pair handed to URI submitters; the bitmap and the URI describe the same image.
     */
    public static class BitmapUri {
        private final Bitmap bitmap;
        private final Uri uri;

        public BitmapUri(Bitmap bitmap, Uri uri) {
            this.bitmap = bitmap;
            this.uri = uri;
        }

        public Bitmap getBitmap() {
            return this.bitmap;
        }

        public Uri getUri() {
            return this.uri;
        }
    }

    private final int strongLruSize;
    /**
     * Maps request time to id; TreeMap ordering lets cleanup walk from the newest request back to
     * the oldest.
     */
    private final TreeMap<Integer, String> strongLruList;
    /**
     * One record per id; records are created on first request and removed only by cleanUpBitmaps
     * or dropAllBitmaps.
     */
    private final Map<String, BitmapRecord> idMap;
    /**
     * Lets releaseBitmap find a bitmap's record. Weak keys let an entry go once the bitmap object
     * itself becomes unreachable.
     */
    private final WeakHashMap<Bitmap, BitmapRecord> bitmapMap;
    /**
     * Source of request times; each request takes the next value, so larger keys mean more recent
     * requests.
     */
    private int nextTime;
    private final Lock lock;
    private final ExecutorService executorService;

    /**
     * Recycles every bitmap the records still know of and forgets all ids.
     */
    public void dropAllBitmaps() {
        this.lock.lock();
        try {
            for (String id : this.idMap.keySet()) {
                BitmapRecord record = this.idMap.get(id);
                if (record != null)
                    record.dropBitmaps();
            }
            this.strongLruList.clear();
            this.idMap.clear();
            // After this the executor rejects new tasks, so later asynchronous creations through
            // this pool are answered with null instead of being queued.
            this.executorService.shutdownNow();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Keeps up to eight bitmap-holding records in the recency list by default.
     */
    public BitmapPool() {
        this(8);
    }

    public BitmapPool(int strongLruSize) {
        this.lock = new ReentrantLock();
        this.strongLruSize = strongLruSize;
        this.strongLruList = new TreeMap<>();
        this.idMap = new HashMap<>();
        this.bitmapMap = new WeakHashMap<>();
        this.nextTime = 0;
        // Core and maximum size are both four, and the unbounded queue means extra tasks wait
        // rather than being rejected; the ten-second keep-alive applies only to threads above the
        // core size, of which there are none.
        this.executorService = new ThreadPoolExecutor(4, 4, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    /**
     * Takes the pool lock, so a creator that delivers synchronously is stored and its bitmap
     * returned with a retain on it; if the creator answers later on another thread, this returns
     * null.
     */
    public Bitmap getBitmapSync(String id, BitmapCreator creator) {

        Bitmap result[] = new Bitmap[1];
        // Array cells let the lambdas below record the bitmap and whether the pool lock is held,
        // because lambdas cannot assign local variables.
        boolean[] locked = new boolean[]{true};
        lock.lock();
        try {
            BitmapRecord record = this.idMap.get(id);
            if (record == null) {
                record = new BitmapRecord(id);
                this.idMap.put(id, record);
            } else if (record.time != 0)
                this.strongLruList.remove(record.time);
            // assign new time to Bitmap Map entry
            int nowTime = this.nextTime++;
            this.strongLruList.put(nowTime, id);

            // now get Bitmap and assign to "result" variable
            BitmapRecord currentRecord = record;
            // The wrapper creator runs only when the record has nothing usable. It releases the
            // pool lock while the real creator works, and takes it again before handing the bitmap
            // back, so the finally block knows whether to unlock.
            record.getBitmap(nowTime, (String bitmapId, BitmapSubmitter bitmapSubmitter) -> {
                // no usable Bitmap in store: release the pool lock while the creator runs
                lock.unlock();
                locked[0] = false;
                creator.createBitmap(bitmapId, (String createdBitmapId, Bitmap bitmap) -> {
                    // re-acquire the pool lock before handing the created Bitmap back
                    lock.lock();
                    locked[0] = true;
                    this.bitmapMap.put(bitmap, currentRecord);
                    bitmapSubmitter.submitBitmap(createdBitmapId, bitmap);
                });
            }, (String bitmapId, Bitmap bitmap) -> {
                result[0] = bitmap;
            });

            // clean up all the Bitmaps if necessary
            this.cleanUpBitmaps();
        } finally {
            if (locked[0])
                this.lock.unlock();
        }
        // Set only if the submitter above ran before this point.
        return result[0];
    }

    /**
     * Has no caching: each call runs the creator on the executor with a null id and posts every
     * bitmap it submits to the calling thread's Looper.
     */
    public void getBitmaps(BitmapCreator creator, BitmapSubmitter submitter) {
        this.lock.lock();
        try {
            Looper looper = Looper.myLooper();

            this.executorService.execute(() -> {
                creator.createBitmap(null, (String createdId, Bitmap bitmap) -> {
                    Handler handler = new Handler(looper);
                    handler.post(() -> {
                        submitter.submitBitmap(createdId, bitmap);
                    });
                });
            });
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Asynchronous cached request. The submitter runs on the calling thread's Looper, or
     * synchronously when the bitmap is already ready or the record is dropped.
     */
    public void getBitmap(String id, BitmapCreator creator, BitmapSubmitter submitter) {
        this.lock.lock();
        try {
            BitmapRecord record = this.idMap.get(id);
            if (record == null) {
                record = new BitmapRecord(id);
                this.idMap.put(id, record);
            } else if (record.time != 0)
                this.strongLruList.remove(record.time);

            Looper looper = Looper.myLooper();

            // Every request gets a fresh time, so the id moves to the newest end of strongLruList.
            int nowTime = this.nextTime++;

            this.strongLruList.put(nowTime, id);

            BitmapRecord currentRecord = record;

            // The wrapper below replaces the caller's creator: it moves the real creation onto the
            // executor and routes the result back through the record's own callback.
            record.getBitmap(nowTime, (String requestedId, BitmapSubmitter recordSubmitter) -> {
                // A dropped pool's executor takes no more tasks: the request is answered with null.
                if (this.executorService.isShutdown()) {
                    recordSubmitter.submitBitmap(requestedId, null);
                    return;
                }
                // The pool lock is held while the task is queued but not while it runs; the
                // creator's submit callback takes the lock only to update bitmapMap.
                this.executorService.execute(() -> {
                    creator.createBitmap(requestedId, (String createdId, Bitmap bitmap) -> {
                        if (bitmap != null) {
                            this.lock.lock();
                            try {
                                // Mapped before delivery, so a release that arrives after the
                                // caller receives the bitmap can find its record.
                                this.bitmapMap.put(bitmap, currentRecord);
                            } finally {
                                this.lock.unlock();
                            }
                        }
                        // The record's callback, which stores the reference and fans out to
                        // waiting submitters, is posted to the requesting thread's Looper, so
                        // delayed recycles from releases there use that Looper too.
                        Handler handler = new Handler(looper);
                        handler.post(() -> {
                            recordSubmitter.submitBitmap(createdId, bitmap);
                        });
                    });
                });
            }, submitter);

            this.cleanUpBitmaps();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Same flow as getBitmap, but with URI creators and submitters; the recycler from the creator
     * is passed on to the record.
     */
    public void getBitmapUri(String id, BitmapUriCreator creator, BitmapUriSubmitter submitter) {
        this.lock.lock();
        try {
            BitmapRecord record = this.idMap.get(id);
            if (record == null) {
                record = new BitmapRecord(id);
                this.idMap.put(id, record);
            } else if (record.time != 0)
                this.strongLruList.remove(record.time);

            Looper looper = Looper.myLooper();

            int nowTime = this.nextTime++;

            this.strongLruList.put(nowTime, id);

            BitmapRecord currentRecord = record;

            record.getBitmapUri(nowTime, (String requestedId, BitmapUriSubmitter recordSubmitter) -> {
                if (this.executorService.isShutdown()) {
                    recordSubmitter.submitBitmapUri(requestedId, null, null);
                    return;
                }
                this.executorService.execute(() -> {
                    creator.createBitmapUri(requestedId, (String createdId, BitmapUri bitmapUri, BitmapUriRecycler bitmapUriRecycler) -> {
                        Bitmap bitmap = bitmapUri != null ? bitmapUri.getBitmap() : null;
                        if (bitmap != null) {
                            this.lock.lock();
                            try {
                                this.bitmapMap.put(bitmap, currentRecord);
                            } finally {
                                this.lock.unlock();
                            }
                        }
                        Handler handler = new Handler(looper);
                        handler.post(() -> {
                            recordSubmitter.submitBitmapUri(createdId, bitmapUri, bitmapUriRecycler);
                        });
                    });
                });
            }, submitter);

            this.cleanUpBitmaps();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Bitmaps the pool never mapped, or whose mapping was already removed, are ignored; for these
     * the method returns before cleanup.
     */
    public void releaseBitmap(Bitmap bitmap) {
        this.lock.lock();
        try {
            BitmapRecord record = this.bitmapMap.get(bitmap);
            if (record == null)
                return;
            // The mapping is dropped only when a replaced reference emptied; while the current
            // reference is in use the mapping stays.
            if (record.releaseBitmap(bitmap))
                this.bitmapMap.remove(bitmap);
            this.cleanUpBitmaps();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Unknown ids are ignored. The record's LRU entry is removed, so if it holds nothing cleanup
     * forgets it at once.
     */
    public void markBitmapDirty(String id) {
        this.lock.lock();
        try {
            BitmapRecord record = this.idMap.get(id);
            if (record == null)
                return;
            if (record.time != 0)
                this.strongLruList.remove(record.time);
            record.markAsDirty();
            this.cleanUpBitmaps();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Called with the pool lock already held; taking the reentrant lock again is allowed.
     */
    private void cleanUpBitmaps() {
        this.lock.lock();
        try {
            Set<String> remainingIds = new HashSet<>();
            Set<String> removedIds = new HashSet<>();
            Set<Integer> removedTimes = new HashSet<>();
            int kept = 0;
            // Walks from newest to oldest so the most recent bitmap-holding records use up the
            // keep budget first.
            for (int time : this.strongLruList.descendingKeySet()) {
                String id = this.strongLruList.get(time);
                BitmapRecord record = this.idMap.get(id);
                if (record == null) {
                    // a key exists in strongLruList but not in idMap, so clean it up from strongLruList
                    removedTimes.add(time);
                    continue;
                }

                boolean noBitmap = record.hasNoPendingOrReadyBitmap();
                remainingIds.add(id);

                // kept runs from 0 while kept is at most strongLruSize, so with the default of 8
                // the nine newest busy records keep their slots. Older busy records lose their
                // time entry but stay in idMap with their bitmaps.
                if (!noBitmap && kept <= this.strongLruSize)
                    ++kept;
                else {
                    removedTimes.add(time);
                    if (noBitmap)
                        removedIds.add(id);
                }
            }
            // remove all cleaned up time records from strongLruList
            for (int time : removedTimes)
                this.strongLruList.remove(time);
            // entries that do not exist in strongLruList are checked as well
            for (String id : this.idMap.keySet()) {
                if (remainingIds.contains(id))
                    continue;
                remainingIds.add(id);
                BitmapRecord record = this.idMap.get(id);
                if (record != null && record.hasNoPendingOrReadyBitmap()) {
                    // if id is not loading something and not having anything ready to be used also, then remove it from idMap
                    removedIds.add(id);
                }
            }
            for (String itr : removedIds) {
                this.idMap.remove(itr);
            }
        } finally {
            this.lock.unlock();
        }
    }
}
