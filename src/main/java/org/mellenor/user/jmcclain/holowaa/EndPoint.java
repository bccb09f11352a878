/*
 * Two-way connection: callers check or establish it, then use its paired input and output streams,
 * and close it.
 */
package org.mellenor.user.jmcclain.holowaa;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface EndPoint {
  public boolean isConnected();
  public void connect() throws IOException;
  public InputStream getInputStream();
  public OutputStream getOutputStream();
  public void close();
}
