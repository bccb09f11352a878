package org.mellenor.user.jmcclain.experimental.bytestore;

import java.io.IOException;

/**
 * Indicates that the sequence of bytes from which an InputStream reads is 
 * Being deleted from under the InputStream.
 */
public class IncompleteSequenceException extends IOException {
  public IncompleteSequenceException() {
    super();
  }

  public IncompleteSequenceException(String msg) {
    super(msg);
  }
}
