/*
 * Tests the server-side classes directly, without the network: Store's write, close and read
 * rules, its lease bookkeeping and expiry test, StoreLeaseData ordering in a TreeSet, and
 * FilePool's limit on open files. Each test gets a new FilePool, and all files go under
 * target/store-test. The last test reaches FilePool's private obtainFile and makeFree by
 * reflection, so it can hold every handle and watch two waiters.
 */
package org.mellenor.user.jmcclain.holowaa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.jini.id.UuidFactory;

import org.junit.Test;

/** The rules under the service: the write state, lease expiry, lease order, the file pool. */
public class StoreTest {

    private final File dir = new File("target/store-test");
    /**
     * A new pool for each test method, since JUnit makes a new instance for each.
     */
    private final FilePool pool = new FilePool();

    /**
     * Sets an explicit expiration so tests control expiry without waiting.
     */
    private StoreLeaseData lease(long expiration) {
        StoreLeaseData sld = new StoreLeaseData(UuidFactory.generate(), UuidFactory.generate());
        sld.setExpiration(expiration);
        return sld;
    }

    private Store store(StoreLeaseData sld) {
        // The directory must exist before a store is made in it.
        dir.mkdirs();
        return new Store(UuidFactory.generate(), dir, pool, sld);
    }

    /** A repeated operation number is written once; the first close decides completeness. */
    @Test
    public void writesAreIdempotentAndTheFirstCloseCounts() throws Exception {
        Store store = store(lease(Long.MAX_VALUE));
        // The second argument is the operation number. Repeating 0 writes nothing more, so the
        // content becomes 1, 2, 3 and then 4 from operation 1, four bytes in all.
        store.write(new byte[]{1, 2, 3}, 0);
        store.write(new byte[]{1, 2, 3}, 0);
        store.write(new byte[]{4}, 1);
        try {
            // Before closeWrites, isComplete throws IllegalStateException instead of answering.
            store.isComplete();
            fail("complete before writes closed");
        } catch (IllegalStateException e) {
        }
        store.closeWrites(false);
        // closeWrites(false) came first, so this later true is ignored and the store stays
        // incomplete.
        store.closeWrites(true);
        assertFalse(store.isComplete());
        try {
            store.write(new byte[]{5}, 2);
            fail("wrote after close");
        } catch (IOException e) {
        }
        byte[] buf = new byte[10];
        // read returns the count copied from the given offset: 4 from offset 0, then -1 from
        // offset 4, the end.
        assertEquals(4, store.read(buf, 0));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Arrays.copyOf(buf, 4));
        assertEquals(-1, store.read(buf, 4));
    }

    /** A store expires when every lease has, and when none is left. */
    @Test
    public void storeExpiresWhenNoLeaseIsCurrent() {
        StoreLeaseData writeLease = lease(1000);
        Store store = store(writeLease);
        StoreLeaseData readLease = lease(2000);
        store.addLease(readLease);
        assertTrue(store.isWriteLease(writeLease));
        assertFalse(store.isWriteLease(readLease));
        // At 1500 the 2000 read lease is still current, while at exactly 2000 the store counts as
        // expired. The latest lease therefore decides, and its expiration time itself counts as
        // expired.
        assertFalse(store.isExpired(1500));
        assertTrue(store.isExpired(2000));
        store.removeLease(readLease);
        store.removeLease(writeLease);
        // With no leases at all, even time 0 is expired.
        assertTrue(store.isExpired(0));
    }

    /** Leases sort by expiration; two with the same expiration are both kept. */
    @Test
    public void leasesSortByExpirationAndTiesAreKept() {
        SortedSet set = new TreeSet();
        StoreLeaseData late = lease(3000);
        StoreLeaseData early = lease(1000);
        set.add(late);
        set.add(early);
        // A second lease at 3000 is kept, so the ordering must break ties by more than the
        // expiration; remove(late) then drops only that one of the two.
        set.add(lease(3000));
        assertEquals(3, set.size());
        assertEquals(early, set.first());
        set.remove(late);
        assertEquals(2, set.size());
        assertFalse(set.contains(late));
    }

    /** More files than the pool keeps open are still written and read; a deleted one is gone. */
    @Test
    public void poolClosesAndReopensFilesBeyondItsLimit() throws Exception {
        dir.mkdirs();
        // Forty files exceed the 32 handles that fill the pool in the waiter test. Each must still
        // be written at position 0 and read back.
        File[] files = new File[40];
        for (int i = 0; i < files.length; i++) {
            files[i] = new File(dir, "pool-" + i);
            pool.create(files[i]);
            pool.write(files[i], new byte[]{(byte) i, (byte) i}, 0, 2, 0);
        }
        byte[] buf = new byte[2];
        for (int i = 0; i < files.length; i++) {
            assertEquals(2, pool.read(files[i], buf, 0));
            assertArrayEquals(new byte[]{(byte) i, (byte) i}, buf);
        }
        // After delete, a read must throw IOException.
        pool.delete(files[0]);
        try {
            pool.read(files[0], buf, 0);
            fail("read a deleted file");
        } catch (IOException e) {
        }
    }

    /**
     * Two threads that wait at the pool's limit for the same file share one handle in turn; the
     * second does not open another.
     */
    @Test(timeout = 20000)
    public void waitersForOneFileShareItsHandle() throws Exception {
        Method obtain = FilePool.class.getDeclaredMethod("obtainFile", File.class);
        Method free = FilePool.class.getDeclaredMethod("makeFree",
                Class.forName(FilePool.class.getName() + "$OpenFile"));
        obtain.setAccessible(true);
        free.setAccessible(true);
        dir.mkdirs();
        // Obtains 32 handles and keeps them, filling the pool so that the two obtainFile calls
        // below must wait.
        Object[] held = new Object[32];
        for (int i = 0; i < held.length; i++) {
            File f = new File(dir, "held-" + i);
            pool.create(f);
            held[i] = obtain.invoke(pool, f);
        }
        File wanted = new File(dir, "wanted");
        pool.create(wanted);
        ExecutorService waiters = Executors.newFixedThreadPool(2);
        Future<Object> first = waiters.submit(() -> obtain.invoke(pool, wanted));
        Future<Object> second = waiters.submit(() -> obtain.invoke(pool, wanted));
        // Gives both waiters 500 ms to block before any handle is freed.
        Thread.sleep(500);
        // Frees two handles in one step under the pool's monitor, opening two slots. A second
        // handle for the same file would then be possible, which the assertion below rules out.
        synchronized (pool) {
            free.invoke(pool, held[0]);
            free.invoke(pool, held[1]);
        }
        Object handle = null;
        // Polls every 50 ms until either waiter has returned its handle.
        while (handle == null) {
            handle = first.isDone() ? first.get() : second.isDone() ? second.get() : null;
            Thread.sleep(50);
        }
        Thread.sleep(500);
        // Half a second later the other waiter must still be blocked, waiting for the shared
        // handle rather than opening its own.
        assertFalse("a second handle was opened", first.isDone() && second.isDone());
        // Freeing the handle lets the other waiter receive the same object, which assertSame
        // checks.
        free.invoke(pool, handle);
        assertSame(first.get(10, TimeUnit.SECONDS), second.get(10, TimeUnit.SECONDS));
        waiters.shutdown();
    }
}
