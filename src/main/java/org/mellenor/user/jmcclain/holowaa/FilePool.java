/*
 * Shares a bounded number of open RandomAccessFile handles among threads that read and write
 * registered files at given positions. Each read or write borrows the file's handle through
 * obtainFile, which blocks while another thread holds it, and hands it back through makeFree.
 * makeFree appends the handle to a free list, so the list runs from least to most recently
 * released. When the open-handle limit is reached, the handle at the head of that list is closed
 * to make room, and if none is free the caller waits. All shared state is guarded by the pool's
 * monitor, with wait/notifyAll coordinating borrowers.
 */
package org.mellenor.user.jmcclain.holowaa;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

class FilePool {
  static final Logger logger = 
    Logger.getLogger("org.mellenor.user.jmcclain.holowaa");

  /**
   * Node of the doubly linked free list; inList is true only while the handle is idle and
   * available for reuse or eviction.
   */
  private class OpenFile {
    OpenFile prev;
    OpenFile next;
    private final RandomAccessFile raf;
    private final File file;
    private boolean inList;

    OpenFile(File fn) throws IOException {
      raf = new RandomAccessFile(fn, "rw");
      file = fn;
    }

    void remove() {
      if(prev != null) prev.next = next;
      if(next != null) next.prev = prev;
      prev = null;
      next = null;
      inList = false;
    }

    /**
     * Links this node after the given tail; the caller must then move the pool's tail pointer to
     * it.
     */
    void add(OpenFile listTail) {
      this.prev = listTail;
      if(prev != null) prev.next = this;
      inList = true;
    }

    boolean inList() {
      return inList;
    }

    File file() {
      return file;
    }

    void close() throws IOException {
      raf.close();
    }

    void write(byte[] data, int off, int len, long pos) throws IOException {
      raf.seek(pos);
      raf.write(data, off, len);
    }

    int read(byte[] buf, long pos) throws IOException {
      raf.seek(pos);
      return raf.read(buf, 0, buf.length);
    }
  }

  //Protected with this
  private OpenFile freeListHead = null;
  private OpenFile freeListTail = null;
  private Map openFiles = new HashMap();   //Map File to OpenFile
  private Set files = new HashSet();
  private int openFileLimit = 32;

  private void remove(OpenFile of) {
    if(of == freeListHead) freeListHead = of.next;
    if(of ==freeListTail) freeListTail = of.prev;
    of.remove();
  }
  private void add(OpenFile of) {
    of.add(freeListTail);
    freeListTail = of;
    if(freeListHead == null) freeListHead = of;
  }

  private synchronized OpenFile obtainFile(File fn) throws InterruptedException, IOException {
    //If there is an open file, grab it
    OpenFile rslt = (OpenFile)openFiles.get(fn);
    // A handle that is in openFiles but not in the free list is in use by another thread, so wait
    // until makeFree or delete notifies.
    while(rslt != null && !rslt.inList()) {
      wait();
      rslt = (OpenFile)openFiles.get(fn);
    }
    if(rslt != null) {
      remove(rslt);
      return rslt;
    }

    //There is not open file for filename, create one
    if(!files.contains(fn)) throw new IOException("File does not exist");
    
    //Try to limit the number of open files
    while(openFiles.size() >= openFileLimit && freeListHead == null) {
      logger.info("Waiting for free FD");
      wait();
    }
    // Waiting released the monitor, so recursing takes the shared-handle path instead of opening a
    // second handle for the same file.
    if(openFiles.containsKey(fn)) return obtainFile(fn);  //Opened by another thread meanwhile

    // Checked again because delete may have run while this thread waited.
    if(!files.contains(fn)) throw new IOException("File does not exist");

    //Kill an open filed file if needed
    if(openFiles.size() >= openFileLimit) {
      logger.info("Closing file");
      OpenFile toClose = freeListHead;
      openFiles.remove(toClose.file());
      remove(toClose);
      notifyAll();
      toClose.close();
    }

    rslt = new OpenFile(fn);
    openFiles.put(fn, rslt);
    return rslt;
  }

  //Makes a file availabe for reuse
  private synchronized void makeFree(OpenFile of) {
    if(openFiles.get(of.file()) == of) add(of);  //Not if closed by delete meanwhile
    notifyAll();
  }

  synchronized void create(File fn) {
    files.add(fn);
  }

  /**
   * A handle currently in use is closed too; because it is dropped from openFiles, that borrower's
   * makeFree will not put it back on the free list.
   */
  synchronized void delete(File fn) {
    files.remove(fn);
    OpenFile of = (OpenFile)openFiles.get(fn);
    if(of == null) return;
    openFiles.remove(of.file());
    remove(of);
    notifyAll();
    try {
      of.close();
    } catch(IOException e) {
     //Close failures are ignored
    }
  }

  void write(File fn, byte[] data, int off, int len, long pos) throws IOException {
    OpenFile of = null;
    try {
      of = obtainFile(fn);
      of.write(data, off, len, pos);
    } catch(InterruptedException e) {
      throw new InterruptedIOException();
    } finally {
      if(of != null) makeFree(of);
    }
  }

  int read(File fn, byte[] buf, long pos) throws IOException {
    OpenFile of = null;
    try {
      of = obtainFile(fn);
      return of.read(buf, pos);
    } catch(InterruptedException e) {
      throw new InterruptedIOException();
    } finally {
      if(of != null) makeFree(of);
    }
  }
}
