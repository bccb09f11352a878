/*
 * Serializable accessor for one sequence. newLease asks the server for a lease on the id, and
 * newInputStream builds a new, independent streaming proxy on each call. Equality and hashing go
 * only by id, so copies that crossed the wire compare equal.
 */
package org.mellenor.user.jmcclain.holowaa;

import com.sun.jini.proxy.ThrowThis;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import net.jini.core.lease.Lease;
import net.jini.id.Uuid;

import org.mellenor.user.jmcclain.experimental.bytestore.ByteSequenceAccessor;

public class HolowaaSequenceAccessor implements ByteSequenceAccessor, Serializable {
  private static final long serialVersionUID = -999;
  private final Uuid id;
  private final HolowaaServer server;

  HolowaaSequenceAccessor(Uuid id, HolowaaServer server) {
    this.id = id;
    this.server = server;
  }

  public Lease newLease(long duration) throws IOException {
    try {
      return server.newLease(id, duration);
    } catch(ThrowThis t) {
      t.throwRemoteException();
      // throwRemoteException is expected to throw; this return only satisfies the compiler.
      return null;
    }
  }

  public InputStream newInputStream() {
    return new HolowaaInputStreamProxy(server, id);
  }

  public int hashCode() {
    return id.hashCode();
  }

  public boolean equals(Object other) {
    if(other instanceof HolowaaSequenceAccessor) {
      HolowaaSequenceAccessor that = (HolowaaSequenceAccessor)other;
      return that.id.equals(id);
    }
    return false;
  }
}
