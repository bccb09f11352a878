package org.mellenor.user.jmcclain.experimental.bytestore;

import java.io.IOException;
import java.io.OutputStream;

import net.jini.core.lease.Lease;

/**
 * Represents a filled or filing free space in a ByteStore.
 */
public interface ByteSequence {
  Lease getLease();
  OutputStream getFillOutputStream() throws IOException;
  ByteSequenceAccessor getAccessor() throws IOException;
}
