/*
 * Command-line load test for a ByteStore service found through Jini lookup. It discovers a lookup
 * service by locator URL or by group and waits until a ByteStore is registered. For each writer it
 * creates a byte sequence, keeps its lease renewed, and starts one writer thread plus concurrent
 * and post-write reader threads on that sequence. Writers fill the sequence with random bytes and
 * keep an Adler-32 checksum; each reader checksums what it reads and compares the result with its
 * writer's once that writer has finished. Shared TimeStat objects collect write and post-read
 * timings for the final throughput report.
 */
package org.mellenor.user.jmcclain.holowaa;

import com.sun.jini.constants.ThrowableConstants;

import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RMISecurityManager;
import java.util.Random;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.discovery.DiscoveryGroupManagement;
import net.jini.discovery.LookupDiscoveryManager;
import net.jini.lease.LeaseRenewalManager;
import net.jini.lookup.ServiceDiscoveryManager;

import org.mellenor.user.jmcclain.experimental.bytestore.ByteSequence;
import org.mellenor.user.jmcclain.experimental.bytestore.ByteSequenceAccessor;
import org.mellenor.user.jmcclain.experimental.bytestore.ByteStore;

public class LoadTest {

    /**
     * Aggregates across threads: the time window runs from the earliest start call to the latest
     * end call, and the bytes from every end call are summed. It is synchronized because many
     * threads share one instance.
     */
    private static class TimeStat {

        /**
         * Long.MIN_VALUE marks that no thread has started yet, so only the first start call sets
         * the beginning of the window.
         */
        private long firstStart = Long.MIN_VALUE;
        private long lastEnd;
        private long totalBytes = 0;

        synchronized void start() {
            if (firstStart == Long.MIN_VALUE) {
                firstStart = System.currentTimeMillis();
            }
        }

        synchronized void end(long transfered) {
            lastEnd = System.currentTimeMillis();
            totalBytes += transfered;
        }

        synchronized double throughput() {
            // Bytes per second: 2,000,000 bytes over 4,000 ms gives 500,000. Nothing started gives 0.
            if (firstStart == Long.MIN_VALUE) {
                return 0;
            }
            return (totalBytes * 1000.0) / (lastEnd - firstStart);
        }

    }

    /**
     * Writes toWrite random bytes in chunks of bufSize to the sequence's fill stream and checksums
     * only the bytes actually written. When it stops, by success or by failure, it signals waiting
     * readers through fin.
     */
    private static class WriteThread extends Thread {

        private int id;
        private final Checksum checksum = new Adler32();
        private ByteSequence sequence;
        private long toWrite;
        private int bufSize;
        private final Random rnd = new Random();
        private boolean fin;
        private TimeStat timeStat;

        private WriteThread(int id, ByteSequence dest, long toWrite, int bufSize, TimeStat timeStat) {
            super("Write Thread " + id);
            this.id = id;
            this.sequence = dest;
            this.toWrite = toWrite;
            this.bufSize = bufSize;
            this.timeStat = timeStat;
        }

        private int id() {
            return id;
        }

        /**
         * Blocks until done has run; readers rely on this to know that the writer's checksum is
         * final.
         */
        private synchronized void waitOnFinish() throws InterruptedException {
            while (!fin) {
                wait();
            }
        }

        private synchronized void done() {
            fin = true;
            notifyAll();
        }

        /**
         * Only valid after done. A writer that stopped on an error is also marked done, so a
         * reader then compares against a checksum of partial data.
         */
        private synchronized boolean isMatch(Checksum other) {
            if (!fin) {
                throw new IllegalStateException("Write thread " + id + " not done");
            }
            return checksum.getValue() == other.getValue();
        }

        public void run() {
            try {
                long bytesWriten = 0, remain;
                byte[] buf = new byte[bufSize];
                OutputStream os = sequence.getFillOutputStream();
                if (timeStat != null) {
                    timeStat.start();
                }
                while (bytesWriten < toWrite) {
                    remain = toWrite - bytesWriten;
                    // The last chunk is shortened: with toWrite 10,000 and bufSize 4,096, the
                    // writes are 4,096, 4,096 and 1,808 bytes.
                    int thisTime = remain > buf.length ? buf.length : (int) remain;
                    // A retried chunk gets fresh random bytes on each pass; this is consistent
                    // because the checksum is updated only after a write succeeds.
                    rnd.nextBytes(buf);
                    try {
                        os.write(buf, 0, thisTime);
                        checksum.update(buf, 0, thisTime);
                        bytesWriten += thisTime;
                    } catch (Throwable t) {
                        int cl = ThrowableConstants.retryable(t);
                        // An indefinite failure goes round the loop again; any other closes the
                        // stream and ends the thread through the outer handler.
                        if (cl != ThrowableConstants.INDEFINITE) {
                            os.close();
                            throw t;
                        }
                    }
                }
                if (timeStat != null) {
                    timeStat.end(bytesWriten);
                }
                os.close();
                done();
                System.out.println(getName() + " done");
            } catch (Throwable t) {
                System.err.println("Throwable in " + getName());
                t.printStackTrace();
                // Readers waiting on this writer go on.
                done();
            }
        }

    }

    /**
     * Reads its sequence to the end of the stream and checks the Adler-32 of the bytes against its
     * writer's. A concurrent reader starts at once and waits for the writer only before comparing;
     * a post reader waits for the writer to finish before it opens a stream.
     */
    private static class ReadThread extends Thread {

        private final int id;
        private final Checksum checksum = new Adler32();
        private final ByteSequenceAccessor sequence;
        private final int bufSize;
        private final boolean concurrent;
        private final WriteThread writeThread;
        private final TimeStat timeStat;

        private ReadThread(int id, ByteSequenceAccessor src, int bufSize, boolean concurrent, WriteThread writeThread, TimeStat timeStat) {
            super((concurrent ? "Concurrent" : "Post") + " read thread " + writeThread.id() + "," + id);
            this.id = id;
            this.sequence = src;
            this.bufSize = bufSize;
            this.concurrent = concurrent;
            this.writeThread = writeThread;
            this.timeStat = timeStat;

        }

        public void run() {
            try {
                byte[] buf = new byte[bufSize];
                if (!concurrent) {
                    writeThread.waitOnFinish();
                }
                InputStream is = sequence.newInputStream();
                int read = 1;
                long totalRead = 0;
                if (timeStat != null) {
                    timeStat.start();
                }
                // read starts at 1 so the loop is entered, and the loop ends when read returns 0
                // or -1. An indefinite failure leaves read unchanged, so the read is tried again.
                while (read > 0) {
                    try {
                        read = is.read(buf);
                        if (read > 0) {
                            totalRead += read;
                            checksum.update(buf, 0, read);
                        }
                    } catch (Throwable t) {
                        int cl = ThrowableConstants.retryable(t);
                        if (cl != ThrowableConstants.INDEFINITE) {
                            is.close();
                            throw t;
                        }
                    }
                }
                if (timeStat != null) {
                    timeStat.end(totalRead);
                }
                is.close();
                if (concurrent) {
                    writeThread.waitOnFinish();
                }
                if (writeThread.isMatch(checksum)) {
                    System.out.println(getName() + " done");
                } else {
                    System.out.println(getName() + " checksum missmatch!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                }
            } catch (Throwable t) {
                System.err.println("Throwable in " + getName());
                t.printStackTrace();
            }
        }
    }

    public static void main(String[] argv) {
        try {
            System.setSecurityManager(new RMISecurityManager());

            String[] groups = DiscoveryGroupManagement.NO_GROUPS;
            LookupLocator[] locators = null;
            String darg = argv[0];
            if (darg.startsWith("jini://")) {
                locators = new LookupLocator[]{new LookupLocator(darg)};
            } else {
                groups = new String[]{darg};
            }
            int bufSize = Integer.parseInt(argv[1]);
            int writeThreads = Integer.parseInt(argv[2]);
            int concurrent = Integer.parseInt(argv[3]);
            int post = Integer.parseInt(argv[4]);
            long size = Long.parseLong(argv[5]);
            long variance = Long.parseLong(argv[6]);

            LookupDiscoveryManager ldm = new LookupDiscoveryManager(groups, locators, null);
            ServiceRegistrar[] registrars = ldm.getRegistrars();

            // Polls once a second, printing a dot each time, until discovery has found at least
            // one registrar.
            while (registrars.length == 0) {
                Thread.sleep(1000);
                System.out.print(".");
                registrars = ldm.getRegistrars();
            }

            System.out.println();

            ServiceDiscoveryManager sdm = new ServiceDiscoveryManager(ldm, null);
            ServiceTemplate tmpl = new ServiceTemplate(null,
                    new Class[]{ByteStore.class},
                    null);
            // Matches any service that implements ByteStore, polling the same way until one
            // appears.
            ServiceItem si = sdm.lookup(tmpl, null);

            while (si == null) {
                Thread.sleep(1000);
                System.out.print(".");
                si = sdm.lookup(tmpl, null);
            }

            System.out.println();
            System.out.println("Found ByteStore");

            ByteStore bs = (ByteStore) si.service;
            LeaseRenewalManager lrm = new LeaseRenewalManager();
            TimeStat writeStat = new TimeStat();
            TimeStat postReadStat = new TimeStat();
            // Holds only writers and post readers, so the joins below wait for those threads but
            // not for concurrent readers. With 2 writers and 3 post readers each, the array has 2
            // × 4 = 8 slots.
            Thread[] threads = new Thread[writeThreads * (post + 1)];
            long toWrite;
            int k = 0;
            for (int i = 0; i < writeThreads; i++) {
                int j;
                // Math.random is in [0,1), so the offset spans about ±variance/2. For example,
                // size 1,000,000, variance 200,000 and random 0.25 give 1,000,000 + 50,000 =
                // 1,050,000.
                toWrite = size + Math.round(variance * (0.5 - Math.random()));
                ByteSequence bc = bs.newByteSequence(600000L);
                ByteSequenceAccessor bca = bc.getAccessor();
                // Renews the sequence's lease for as long as the program runs, so it cannot expire
                // during the test.
                lrm.renewFor(bc.getLease(), Long.MAX_VALUE, null);
                WriteThread wt = new WriteThread(i, bc, toWrite, bufSize, writeStat);
                threads[k++] = wt;
                // Concurrent readers start before the writer and get no TimeStat, so they are left
                // out of the throughput figures.
                for (j = 0; j < concurrent; j++) {
                    ReadThread rt = new ReadThread(j, bca, bufSize, true, wt, null);
                    rt.start();
                }
                wt.start();
                for (j = 0; j < post; j++) {
                    ReadThread rt = new ReadThread(j, bca, bufSize, false, wt, postReadStat);
                    rt.start();
                    threads[k++] = rt;
                }
            }
            for (k = 0; k < threads.length; k++) {
                threads[k].join();
            }
            System.out.println("Write throughput:" + writeStat.throughput() + " bytes/s");
            System.out.println("Post read throughput:" + postReadStat.throughput() + " bytes/s");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
