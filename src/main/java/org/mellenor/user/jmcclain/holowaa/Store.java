/*
 * Server-side holder for one stored byte sequence, backed by a file named after its id in a given
 * directory and accessed through a FilePool. Writes append at a running position. Reads block in
 * hasMore until data exists past the requested position or writes are closed, so readers can
 * follow a writer while it writes. The set of leases decides expiry: the store counts as expired
 * only when none of its leases still lies in the future.
 */
package org.mellenor.user.jmcclain.holowaa;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.jini.id.Uuid;

class Store {

    /* This object's ID */
    private Uuid id;
    private final Set myLeases = new HashSet();
    /**
     * Holds the cookie of the lease passed to the constructor; isWriteLease compares against it.
     */
    private Uuid writeLeaseID;
    private File f;
    private FilePool filePool;

    // This class handles the state of the writes; open, close, complete etc
    // It makes sure that multiple callers are serialized.
    private class WriteState {
        private long writePos;
        private boolean writesClosed;
        private long lastWriteOpNum = -1;
        private boolean complete;

        /**
         * An opNum equal to the previous write's is treated as a repeat and ignored, so a call
         * that arrives twice is not appended twice. Any other opNum appends at writePos and wakes
         * blocked readers.
         */
        synchronized void write(byte[] data, long opNum) throws IOException {
            if (writesClosed) {
                throw new IOException("Stream closed");
            } else if (opNum == lastWriteOpNum) {
                return;
            } else {
                filePool.write(f, data, 0, data.length, writePos);
                lastWriteOpNum = opNum;
                writePos += data.length;
                notifyAll();
            }
        }

        synchronized boolean hasMore(long pos) throws IOException {
            while (pos >= writePos &&
                    !writesClosed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException("Read Interrupted");
                }
            }
            return pos < writePos;
        }

        /**
         * Only the first call takes effect, so its complete flag is kept and later calls cannot
         * change it.
         */
        synchronized void writesClosed(boolean complete) {
            if (writesClosed) {
                return;
            }
            writesClosed = true;
            this.complete = complete;
            notifyAll();
        }

        synchronized boolean isComplete() {
            if (writesClosed) {
                return complete;
            } else {
                throw new IllegalStateException("Writes not closed");
            }
        }

    }
    private final WriteState writeState = new WriteState();

    /* Create based on an existing lease */
    Store(Uuid id, File dir, FilePool fp, StoreLeaseData sld) {
        this.id = id;
        f = new File(dir, id.toString());
        filePool = fp;
        filePool.create(f);
        writeLeaseID = sld.getCookie();
        addLease(sld);
    }

    synchronized void addLease(StoreLeaseData sld) {
        myLeases.add(sld);
    }

    synchronized void removeLease(StoreLeaseData sld) {
        myLeases.remove(sld);
    }

    synchronized boolean isWriteLease(StoreLeaseData sld) {
        return sld.getCookie().equals(writeLeaseID);
    }

    Uuid getID() {
        return id;
    }

    boolean isExpired() {
        return isExpired(System.currentTimeMillis());
    }

    /**
     * Returns false as soon as one lease expires after now; an empty lease set counts as expired.
     */
    synchronized boolean isExpired(long now) {
        Iterator i = myLeases.iterator();
        while (i.hasNext()) {
            StoreLeaseData sld = (StoreLeaseData) i.next();
            synchronized (sld) {
                if (now < sld.getExpiration()) {
                    return false;
                }
            }
        }
        return true;
    }

    void write(byte[] data, long opNum) throws IOException {
        writeState.write(data, opNum);
    }

    void closeWrites(boolean complete) {
        writeState.writesClosed(complete);
    }

    /**
     * Returns the FilePool result for pos, or -1 once writes are closed and pos is at or past the
     * written length.
     */
    int read(byte[] buf, long pos) throws IOException {
        // Note the following line will block until writes available or closed
        if (writeState.hasMore(pos)) {
            return filePool.read(f, buf, pos);
        } else {
            return -1;
        }
    }

    boolean isComplete() {
        return writeState.isComplete();
    }

    void delete() {
        filePool.delete(f);
        f.delete();
    }

}
