/*
 * Serializable client view of one sequence, holding its id, the server reference and the lease
 * granted when it was created. The fill stream and the accessor are each created lazily under the
 * monitor and then reused by later calls. Equality and hashing use only the id.
 */
package org.mellenor.user.jmcclain.holowaa;

import java.io.OutputStream;
import java.io.Serializable;

import net.jini.core.lease.Lease;
import net.jini.id.Uuid;

import org.mellenor.user.jmcclain.experimental.bytestore.ByteSequence;
import org.mellenor.user.jmcclain.experimental.bytestore.ByteSequenceAccessor;

public class HolowaaSequenceProxy implements ByteSequence, Serializable {
  private static final long serialVersionUID = -999;
  private final Lease ourLease;
  private final Uuid id;
  private final HolowaaServer server;
  private OutputStream outputStream = null;
  private ByteSequenceAccessor accessor = null;

  HolowaaSequenceProxy(Uuid id, HolowaaServer server, Lease lease) {
    ourLease = lease;
    this.id = id;
    this.server = server;
  }

  public Lease getLease() {
    return ourLease;
  }

  /**
   * Every caller on this proxy instance shares one HolowaaOutputStream, so its opNum counts
   * appends from all of them.
   */
  public synchronized OutputStream getFillOutputStream() {
    if(outputStream == null) {
      outputStream = new HolowaaOutputStream(id, server);
    }
    return outputStream;
  }

  public synchronized ByteSequenceAccessor getAccessor() {
    if(accessor == null) {
      accessor = new HolowaaSequenceAccessor(id, server);
    }
    return accessor;
  }

  public int hashCode() {
    return id.hashCode();
  }

  public boolean equals(Object other) {
    if(other instanceof HolowaaSequenceProxy) {
      HolowaaSequenceProxy that = (HolowaaSequenceProxy)other;
      return that.id.equals(id);
    }
    return false;
  }
}
