package minun.zte.axon30.myos_power_toys.utility.lock;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A lock that spins on an atomic flag until it gets the lock; not reentrant.
 */
public class SpinLock {
    private final AtomicBoolean locked = new AtomicBoolean(false);

    public void lock() {
        while (!locked.compareAndSet(false, true)) {
            Thread.onSpinWait();
        }
    }

    public void unlock() {
        locked.set(false);
    }
}
