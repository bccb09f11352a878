/*
 * EndPoint that connects to a fixed host and port over a TCP socket and exposes the socket's
 * streams. A non-null socket means connected: connect sets it, and close clears it together with
 * both streams. The stream getters and close throw IllegalStateException when the endpoint is not
 * connected.
 */
package org.mellenor.user.jmcclain.holowaa;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;

class TCPEndPoint implements EndPoint, Serializable {

    private final InetAddress host;
    private final int port;
    private Socket socket;
    private InputStream in;
    private OutputStream out;

    TCPEndPoint(InetAddress host, int port) {
        this.host = host;
        this.port = port;
    }

    public synchronized boolean isConnected() {
        return socket != null;
    }

    public synchronized void connect() throws IOException {
        socket = new Socket(host, port);
        // Disables Nagle batching so that small writes are sent at once.
        socket.setTcpNoDelay(true);
        try {
            in = socket.getInputStream();
            out = socket.getOutputStream();
        } catch (IOException e) {
            // If getting a stream fails, the socket is closed and reset before the exception is
            // rethrown, so the endpoint stays unconnected.
            safeClose();
            throw e;
        } catch (RuntimeException e) {
            safeClose();
            throw e;
        } catch (Error e) {
            safeClose();
            throw e;
        }
    }

    /** Get the EndPoints input stream.  Throw IllegalStateException
     * if not connected.
     * @return the input stream
     */
    public synchronized InputStream getInputStream() {
        if (socket == null) throw new IllegalStateException("EndPoint not connected");
        return in;
    }

    /** Get the EndPoints output stream.  Throw IllegalStateException
     * if not connected.
     * @return the output stream
     */
    public synchronized OutputStream getOutputStream() {
        if (socket == null) throw new IllegalStateException("EndPoint not connected");
        return out;
    }

    private void safeClose() {
        close();
    }

    public synchronized void close() {
        if (socket == null) throw new IllegalStateException("EndPoint not connected");
        try {
            // A failed close is ignored, and the fields are cleared either way.
            socket.close();
        } catch (IOException ignore) {
        }
        socket = null;
        in = null;
        out = null;
    }

    public String toString() {
        return host + ":" + port;
    }
}
