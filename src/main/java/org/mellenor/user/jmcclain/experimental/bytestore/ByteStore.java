package org.mellenor.user.jmcclain.experimental.bytestore;

import java.io.IOException;

/**
 * Interface to byte storage abstraction.
 */
public interface ByteStore {
  ByteSequence newByteSequence(long leaseDuration) throws IOException;
}
