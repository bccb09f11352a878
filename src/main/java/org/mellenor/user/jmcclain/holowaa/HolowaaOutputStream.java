/*
 * Serializable OutputStream that sends each write as one append call to a HolowaaServer for the
 * sequence id. It numbers the calls with opNum and turns a ThrowThis from the server into the
 * RemoteException it carries.
 */
package org.mellenor.user.jmcclain.holowaa;

import com.sun.jini.proxy.ThrowThis;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

import net.jini.id.Uuid;

public class HolowaaOutputStream extends OutputStream implements Serializable {
  private final Uuid id;
  private final HolowaaServer server;

  HolowaaOutputStream(Uuid id, HolowaaServer server) {
    this.id = id;
    this.server = server;
  }
 
  public void close() throws IOException {
    try {
      server.close(id);
    } catch(ThrowThis t) {
      t.throwRemoteException();
    }
  }

  /**
   * Number of the next append. It is advanced only after the server call returns, so a write that
   * throws leaves the number for the next write to reuse.
   */
  private long opNum = 0;

  public synchronized void write(byte[] b, int off, int len) throws IOException {
    byte[] sb;
    // A whole-array write is sent as is; otherwise only the len-byte slice is copied and sent.
    if(off == 0 && len == b.length) {
      sb = b;
    } else {
      sb = new byte[len];
      System.arraycopy(b, off, sb, 0, len);
    }

    try {
      server.append(id, sb, opNum);
      opNum ++;
    } catch(ThrowThis t) {
      t.throwRemoteException();
    }
  }

  private final byte[] oneBuf = new byte[1];
  public synchronized void write(int b) throws IOException {
    oneBuf[0] = (byte)b;
    write(oneBuf, 0, 1);
  }
}
