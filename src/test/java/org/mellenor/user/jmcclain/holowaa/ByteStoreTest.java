/*
 * Exercises the ByteStore service the way a client sees it. A @BeforeClass step looks the service
 * up once through Services, which also starts the shared services. The tests create sequences with
 * newByteSequence, write through the fill stream, read through accessor streams, and renew, cancel
 * or let lapse the leases. The random, readAll and fill helpers are also used by JrmpTest. One
 * test starts its own server so that its expiry timing begins fresh.
 */
package org.mellenor.user.jmcclain.holowaa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.jini.lookup.entry.BasicServiceType;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.MarshalledObject;
import java.rmi.NoSuchObjectException;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.jini.core.entry.Entry;
import net.jini.core.lease.Lease;
import net.jini.core.lease.UnknownLeaseException;
import net.jini.core.lookup.ServiceItem;
import net.jini.lease.LeaseRenewalManager;
import net.jini.lookup.entry.ServiceInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mellenor.user.jmcclain.experimental.bytestore.ByteSequence;
import org.mellenor.user.jmcclain.experimental.bytestore.ByteStore;
import org.mellenor.user.jmcclain.experimental.bytestore.IncompleteSequenceException;

/** The service's jobs through the real proxies, as a client looks them up, over JERI. */
public class ByteStoreTest {

    /**
     * Set once for the class; every test uses this same item and proxy.
     */
    private static ServiceItem item;
    private static ByteStore store;

    @BeforeClass
    public static void lookUp() throws Exception {
        item = Services.lookup(ByteStore.class);
        store = (ByteStore) item.service;
    }

    static byte[] random(int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes the data repeatable: two calls with the same size give the
        // same bytes.
        new Random(size).nextBytes(data);
        return data;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1000];
        // Reads 1000 bytes at a time until read returns a count of 0 or less, then closes the
        // stream.
        for (int read = in.read(buf); read > 0; read = in.read(buf)) {
            out.write(buf, 0, read);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Writes through all three write overloads: a 7-byte range, the single byte at index 7, then
     * the remaining size-8 bytes. For size 20000 that is 7, 1 and 19992 bytes; for size 10 it is
     * 7, 1 and 2. Size must therefore be at least 8. Closing ends the sequence.
     */
    static byte[] fill(ByteSequence seq, int size) throws IOException {
        byte[] data = random(size);
        OutputStream os = seq.getFillOutputStream();
        os.write(data, 0, 7);
        os.write(data[7]);
        os.write(data, 8, size - 8);
        os.close();
        return data;
    }

    /** Job 1: the service joins the lookup service with its ServiceInfo and type. */
    @Test
    public void joinsLookupAsByteStore() {
        boolean info = false, type = false;
        for (Entry e : item.attributeSets) {
            // The flags accumulate with |=, so the order of the attribute sets does not matter and
            // one matching entry of each kind is enough.
            info |= e instanceof ServiceInfo && "Holowaa".equals(((ServiceInfo) e).name);
            type |= e instanceof BasicServiceType && "ByteStore".equals(((BasicServiceType) e).type);
        }
        assertTrue(Arrays.toString(item.attributeSets), info && type);
    }

    /** Jobs 2 and 3: what is written is what every reader gets back. */
    @Test
    public void fillAndReadBack() throws Exception {
        ByteSequence seq = store.newByteSequence(60000);
        byte[] data = fill(seq, 20000);
        // Two separate streams read the same bytes, so reading does not consume the sequence.
        assertArrayEquals(data, readAll(seq.getAccessor().newInputStream()));
        assertArrayEquals(data, readAll(seq.getAccessor().newInputStream()));
        seq.getLease().cancel();
    }

    /** Job 3: at the end, available() is 0 and every read and skip after it reports the end. */
    @Test
    public void endIsReportedAgainAfterAvailableReadAndSkip() throws Exception {
        ByteSequence seq = store.newByteSequence(60000);
        fill(seq, 20000);
        // Each pass reaches the end differently: pass 0 checks available, pass 1 skips, pass 2
        // reads directly. After each, repeated reads must keep giving -1 and available must stay
        // 0.
        for (int i = 0; i < 3; i++) {
            InputStream in = seq.getAccessor().newInputStream();
            new DataInputStream(in).readFully(new byte[20000]);
            if (i == 0) {
                assertEquals(0, in.available());
            } else if (i == 1) {
                assertEquals(0, in.skip(10));
            }
            assertEquals(-1, in.read());
            assertEquals(-1, in.read());
            assertEquals(0, in.available());
        }
        seq.getLease().cancel();
    }

    /** Jobs 3 and 5: streams read byte by byte in parallel each get their own sequence's bytes. */
    @Test
    public void parallelSingleByteReadsKeepTheirOwnBytes() throws Exception {
        byte[] ones = new byte[100000];
        Arrays.fill(ones, (byte) 1);
        // One sequence holds 100000 zeros and the other 100000 ones, so a byte crossing from one
        // stream to the other would cut a count short.
        ByteSequence zeroSeq = store.newByteSequence(60000), oneSeq = store.newByteSequence(60000);
        zeroSeq.getFillOutputStream().write(new byte[100000]);
        oneSeq.getFillOutputStream().write(ones);
        // The close goes through a newly obtained fill stream, and the test expects it to end the
        // sequence that the earlier write filled.
        zeroSeq.getFillOutputStream().close();
        oneSeq.getFillOutputStream().close();
        ExecutorService readers = Executors.newFixedThreadPool(2);
        Future<Integer> zeros = readers.submit(countOf(zeroSeq, 0));
        Future<Integer> onesRead = readers.submit(countOf(oneSeq, 1));
        assertEquals(100000, (int) zeros.get());
        assertEquals(100000, (int) onesRead.get());
        readers.shutdown();
        zeroSeq.getLease().cancel();
        oneSeq.getLease().cancel();
    }

    private static Callable<Integer> countOf(ByteSequence seq, int value) {
        return () -> {
            InputStream in = seq.getAccessor().newInputStream();
            int count = 0;
            // Counts bytes while they equal the expected value. The first different value, or -1
            // at the end, stops the loop, so the count reaches 100000 only if every byte matched.
            for (int b = in.read(); b == value; b = in.read()) {
                count++;
            }
            return count;
        };
    }

    /** Job 6: a reader gets the bytes written so far, blocks for more, and ends at the close. */
    @Test(timeout = 60000)
    public void readWhileWriting() throws Exception {
        ByteSequence seq = store.newByteSequence(60000);
        byte[] data = random(30000);
        OutputStream os = seq.getFillOutputStream();
        os.write(data, 0, 10000);
        DataInputStream in = new DataInputStream(seq.getAccessor().newInputStream());
        byte[] first = new byte[10000];
        // readFully returns once the first 10000 bytes arrive, before anything is closed.
        in.readFully(first);
        assertArrayEquals(Arrays.copyOf(data, 10000), first);

        ExecutorService reader = Executors.newSingleThreadExecutor();
        Future<byte[]> rest = reader.submit(() -> readAll(in));
        // After 500 ms the reader thread must still be blocked in readAll, because the sequence is
        // neither fully written nor closed.
        Thread.sleep(500);
        assertTrue("the reader waits for more", !rest.isDone());
        os.write(data, 10000, 20000);
        os.close();
        assertArrayEquals(Arrays.copyOfRange(data, 10000, 30000), rest.get());
        reader.shutdown();
        seq.getLease().cancel();
    }

    /** Job 6: when the write lease lapses before the close, the reader's stream is incomplete. */
    @Test(timeout = 90000)
    public void writeLeaseLapsingBeforeCloseLeavesSequenceIncomplete() throws Exception {
        // The 2000 ms write lease is never renewed, while the 120000 ms reader lease keeps the
        // sequence alive after the write lease lapses.
        ByteSequence seq = store.newByteSequence(2000);
        Lease readerLease = seq.getAccessor().newLease(120000);
        byte[] data = random(5000);
        seq.getFillOutputStream().write(data);
        InputStream in = seq.getAccessor().newInputStream();
        byte[] got = new byte[5000];
        new DataInputStream(in).readFully(got);
        assertArrayEquals(data, got);
        try {
            // A read past the 5000 written bytes cannot end normally because the sequence was
            // never closed. Once the write lease has lapsed, it must throw
            // IncompleteSequenceException instead of returning -1.
            in.read(got);
            fail("read past the written bytes of an unclosed, lapsed sequence");
        } catch (IncompleteSequenceException e) {
        }
        readerLease.cancel();
    }

    /** Job 7: renew extends by the granted duration, so a renewal manager keeps a sequence alive. */
    @Test
    public void renewExtendsByTheGrantedDuration() throws Exception {
        ByteSequence seq = store.newByteSequence(2000);
        Lease lease = seq.getLease();
        lease.renew(5000);
        // The expiration must be within 1000 ms of now plus 5000, so renew counts from the call.
        // Counting from the old expiration would give about now plus 7000.
        assertEquals(System.currentTimeMillis() + 5000, lease.getExpiration(), 1000);

        LeaseRenewalManager lrm = new LeaseRenewalManager();
        // Renews 1000 ms at a time with no end. After 8 seconds, four times the first 2000 ms
        // lease, the sequence must still take a fill and read it back.
        lrm.renewFor(lease, Lease.FOREVER, 1000, null);
        Thread.sleep(8000);
        byte[] data = fill(seq, 100);
        assertArrayEquals(data, readAll(seq.getAccessor().newInputStream()));
        lrm.cancel(lease);
    }

    /**
     * Job 7: cancel and expiry remove a lease, and only a sequence with no lease left is deleted.
     * An expired lease can no longer be renewed.
     */
    @Test
    public void sequenceIsDeletedWhenAllItsLeasesAreGone() throws Exception {
        ByteSequence cancelled = store.newByteSequence(60000);
        fill(cancelled, 100);
        cancelled.getLease().cancel();
        assertGone(cancelled);

        // A 1000 ms lease followed by a 1500 ms wait: the lease has lapsed, so the sequence is
        // gone and renewing the lease throws UnknownLeaseException.
        ByteSequence expired = store.newByteSequence(1000);
        fill(expired, 100);
        Thread.sleep(1500);
        assertGone(expired);
        try {
            expired.getLease().renew(1000);
            fail("renewed an expired lease");
        } catch (UnknownLeaseException e) {
        }

        ByteSequence kept = store.newByteSequence(60000);
        // This reader lease outlives the cancelled write lease, so the data stays readable until
        // the reader lease is cancelled too.
        Lease readerLease = kept.getAccessor().newLease(60000);
        byte[] data = fill(kept, 100);
        kept.getLease().cancel();
        assertArrayEquals(data, readAll(kept.getAccessor().newInputStream()));
        readerLease.cancel();
        assertGone(kept);
    }

    /**
     * Job 7: leases that lapse together are all removed, and later ones still lapse. In a Holowaa
     * of its own the first expiry sweep runs a minute after the start, and finds both leases of
     * the first sequence lapsed at once.
     */
    @Test(timeout = 120000)
    public void leasesThatLapseTogetherAreAllRemoved() throws Exception {
        HolowaaServerImpl impl = new TransientHolowaaServerImpl(new String[]{"config/holowaa.config",
            "org.mellenor.user.jmcclain.holowaa.logDir=\"target/expire-log\""}, null);
        try {
            ByteStore own = (ByteStore) new MarshalledObject<>(impl.getServiceProxy()).get();
            // Creates a sequence whose 1000 ms write lease and 1000 ms reader lease lapse almost
            // together and are never touched again. The first sweep must remove both.
            own.newByteSequence(1000).getAccessor().newLease(1000);
            ByteSequence later = own.newByteSequence(1000);
            later.getAccessor().newLease(120000);
            later.getFillOutputStream().write(7);
            InputStream in = later.getAccessor().newInputStream();
            assertEquals(7, in.read());
            try {
                // This read waits past the later sequence's 1000 ms write lease. It must throw,
                // which shows that expiry still runs after the sweep that removed two leases at
                // once.
                in.read();
                fail("read past the written byte of an unclosed, lapsed sequence");
            } catch (IncompleteSequenceException e) {
            }
        } finally {
            impl.destroy();
        }
    }

    /**
     * A deleted sequence must show up as NoSuchObjectException, either when the stream opens or on
     * its first read; any other outcome fails.
     */
    private static void assertGone(ByteSequence seq) throws IOException {
        try {
            seq.getAccessor().newInputStream().read();
            fail("read a deleted sequence");
        } catch (NoSuchObjectException e) {
        }
    }

    /** A closed sequence takes no more bytes. */
    @Test
    public void closedSequenceRefusesWrites() throws Exception {
        ByteSequence seq = store.newByteSequence(60000);
        fill(seq, 10);
        try {
            // fill already closed the sequence, so writing through a new fill stream must fail
            // with an IOException whose message contains Stream closed.
            seq.getFillOutputStream().write(1);
            fail("wrote after close");
        } catch (IOException e) {
            assertTrue(e.toString(), e.getMessage().contains("Stream closed"));
        }
        seq.getLease().cancel();
    }
}
