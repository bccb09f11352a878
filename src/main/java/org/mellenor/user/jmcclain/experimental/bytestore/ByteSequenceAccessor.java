/*
 * Hands out leases of a requested duration and fresh input streams over one stored byte sequence.
 */
package org.mellenor.user.jmcclain.experimental.bytestore;

import java.io.IOException;
import java.io.InputStream;

import net.jini.core.lease.Lease;

public interface ByteSequenceAccessor {
  Lease newLease(long duration) throws IOException;
  InputStream newInputStream() throws IOException;
}
