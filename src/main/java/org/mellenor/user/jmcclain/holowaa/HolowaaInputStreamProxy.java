/*
 * Client-side InputStream that reads a sequence's bytes from a HolowaaServer over a data-transfer
 * EndPoint instead of remote calls. On connecting it sends a READ_CONNECTION byte, the id's two
 * long halves and lastByteDelevered. It then parses the replies as typed blocks: DATA_BLOCK
 * followed by a 4-byte length and payload, or EOF, INCOMPLETE_SEQUENCE and THROWABLE markers.
 * read, skip and available share the block-tracking state under the object's monitor. A marker met
 * after some bytes were already obtained is recorded as pending, so the bytes are returned now and
 * the condition is reported on the next call.
 */
package org.mellenor.user.jmcclain.holowaa;

import com.sun.jini.proxy.ThrowThis;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.rmi.ConnectIOException;
import java.rmi.MarshalException;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.rmi.ServerError;
import java.rmi.ServerException;
import java.rmi.UnexpectedException;
import java.rmi.UnmarshalException;

import net.jini.id.Uuid;

import org.mellenor.user.jmcclain.experimental.bytestore.IncompleteSequenceException;

public class HolowaaInputStreamProxy extends InputStream implements Serializable {

  private final HolowaaServer backend;
  private final Uuid byteSequenceID;

  /**
   * Index of the last byte handed to the caller, -1 before any. It is advanced by read and skip
   * and sent on every connect; e.g. after 10 bytes are read it is 9.
   */
  private long lastByteDelevered = -1;
  /**
   * Payload bytes of the current DATA_BLOCK still unread from in; when this is zero, the next byte
   * on the wire is a block type.
   */
  private int remainingBytesInBlock = 0;
  private boolean closed = false;
  private EndPoint cachedEndPoint;
  /**
   * The serialized exception is still unread in the stream when this is set;
   * processServerGeneratedException reads it on the next call. safeClose clears this flag because
   * that payload is lost with the connection.
   */
  private boolean exceptionPending = false;
  private boolean eofPending = false;
  private boolean incompletePending = false;

  /**
   * Non-null only while a connection is set up; safeClose nulls both so that connect() builds new
   * ones.
   */
  private DataOutputStream out;
  private DataInputStream in;

  HolowaaInputStreamProxy(HolowaaServer backend, Uuid byteSequenceID) {
    this.backend = backend;
    this.byteSequenceID = byteSequenceID;
  }

  private void check() throws IOException {
    if(closed) throw new IOException("Stream closed");
  }

  private void safeClose() {
    //Force an other connection to be created next call.
    remainingBytesInBlock = 0;
    // eofPending and incompletePending are kept, so a reconnected stream still reports them before
    // touching the wire.
    exceptionPending = false;
    if(out != null && cachedEndPoint != null) cachedEndPoint.close();
    out = null;
    in = null;
  }

  private void endPointConnect() throws IOException {
    cachedEndPoint = backend.getDataTransferEndPoint();
    cachedEndPoint.connect();
  }

  /**
   * Returns at once while the cached endpoint is still connected, so the handshake below is sent
   * once per connection.
   */
  private void connect() throws IOException {
    if(cachedEndPoint != null && cachedEndPoint.isConnected())
      return;

    try {
      if(cachedEndPoint == null || !cachedEndPoint.isConnected())
        endPointConnect();
    } catch(Throwable t) {
      safeClose();
      throw processConnectionException(t, "EndPoint" + cachedEndPoint);
    }

    try {
      out = new DataOutputStream(new BufferedOutputStream(cachedEndPoint.getOutputStream()));
      in = new DataInputStream(new BufferedInputStream(cachedEndPoint.getInputStream()));
    } catch(Throwable t) {
      safeClose();
      throw processConnectionException(t, "EndPoint" + cachedEndPoint);
    }

    // Handshake of 25 bytes (1 type byte plus three longs), flushed so the server has it before
    // the client blocks waiting for the first block.
    try {
      //Write init command
      out.writeByte(HolowaaServer.READ_CONNECTION);
      out.writeLong(byteSequenceID.getMostSignificantBits());
      out.writeLong(byteSequenceID.getLeastSignificantBits());
      out.writeLong(lastByteDelevered);
      out.flush();
    } catch(Throwable t) {
      throw processMarshallingException(t);
    }
  }

  /**
   * With len 0 no header is read and 0 is returned. A marker met before any data is acted on
   * directly: EOF returns -1, and exceptions are thrown. Example: len 100 with a 60-byte block
   * gives 60 bytes. If a full header is then buffered and opens a 200-byte DATA_BLOCK, 40 more
   * bytes are read. The call returns 100, leaves 160 in the block and adds 100 to
   * lastByteDelevered.
   */
  public synchronized int read(byte[] b, int off, int len) throws IOException {
    check();
    connect();

    if(exceptionPending)
      throw processServerGeneratedException();
    if(eofPending)
      return -1;
    if(incompletePending)
      throw new IncompleteSequenceException("Lease on fill output stream expired before stream was closed");

    //See if there is a block to read
    int lenLeft = len;
    int totalBytesRead = 0;

    // This header read may block on the network; it is needed because the call has no data to
    // return yet.
    if(remainingBytesInBlock < 1 && lenLeft > 0) {
      byte blockType;
      try {
        blockType = in.readByte();
      } catch (Throwable t) {
        throw processUnmarshallingException(t);
      }
      if(blockType == HolowaaServer.THROWABLE_BLOCK) {
        throw processServerGeneratedException();
      } else if(blockType == HolowaaServer.EOF_BLOCK) {
        eofPending = true;
        return -1;
      } else if(blockType == HolowaaServer.INCOMPLETE_SEQUENCE_BLOCK) {
        throw new IncompleteSequenceException("Lease on fill output stream expired before stream was closed");
      } else if(blockType != HolowaaServer.DATA_BLOCK) {
        throw protocolError("Unkown block type " + blockType);
      }

      //At this point we have a readable block
      try {
        remainingBytesInBlock = in.readInt();
      } catch(Throwable t) {
        throw processMarshallingException(t);
      }
    }

    // in.read may return fewer than toRead bytes, so the loop keeps reading until len is satisfied
    // or no further header is already buffered.
    while(lenLeft > 0) {  //Have data to read
      if(remainingBytesInBlock > 0) {
        int toRead = Math.min(lenLeft, remainingBytesInBlock);
        int bytesRead;
        try {
          bytesRead = in.read(b, off, toRead);
        } catch(Throwable t) {
          throw processMarshallingException(t);
        }
        if(bytesRead < 0) throw protocolError("EOF before end of block");
        totalBytesRead += bytesRead;
        lenLeft -= bytesRead;
        remainingBytesInBlock -= bytesRead;
        off += bytesRead;
      } else {
        //Check for buffered block info
        try {
          // Stopping here returns the bytes already copied instead of blocking for the next
          // header; a failing available() is treated the same way.
          if(in.available() < 5) {  //5 is maximum not consumed block header size (if any).
            break;
          }
        } catch(IOException e) {
          break;
        }
       
        byte blockType;
        try {
          blockType = in.readByte();
        } catch(Throwable t) {
          throw processUnmarshallingException(t);
        }
        if(blockType == HolowaaServer.THROWABLE_BLOCK) {
          // The exception payload is left unread and thrown on the next call, so that the bytes
          // already copied reach the caller first.
          exceptionPending = true;
          break;
        } else if(blockType == HolowaaServer.EOF_BLOCK) {
          eofPending = true;
          break;
        } else if(blockType == HolowaaServer.INCOMPLETE_SEQUENCE_BLOCK) {
          incompletePending = true;
          break;
        } else if(blockType != HolowaaServer.DATA_BLOCK) {
          throw protocolError("Unkown block type " + blockType);
        }

        //At this point we have a readable block
        try {
          remainingBytesInBlock = in.readInt();
        } catch(Throwable t) {
          throw processMarshallingException(t);
        }
      }
    }

    // Counts only the bytes handed to the caller, which keeps the position sent on reconnect in
    // step with the caller.
    lastByteDelevered += totalBytesRead;
    return totalBytesRead;
  }

  /**
   * Unlike read, skip reads the next header even when nothing is buffered, so it may block.
   * Markers met after some bytes were skipped are deferred as in read, and an EOF before any skip
   * returns 0.
   */
  public synchronized long skip(long n) throws IOException {
    check();
    connect();

    if(exceptionPending)
      throw processServerGeneratedException();
    if(eofPending)
      return 0;
    if(incompletePending)
      throw new IncompleteSequenceException("Lease on fill output stream expired before stream was closed");

    //See if there is a block to read from
    long nLeft = n;
    long totalBytesSkiped = 0;
    while(nLeft > 0) {
      if(remainingBytesInBlock > 0) {
        long toSkip = Math.min(nLeft, remainingBytesInBlock);

        long bytesSkiped;
        try {
          bytesSkiped = in.skip(toSkip);
        } catch(Throwable t) {
          throw processMarshallingException(t);
        }
        if(bytesSkiped < 0) throw protocolError("EOF before end of block");

        totalBytesSkiped += bytesSkiped;
        nLeft -= bytesSkiped;
        remainingBytesInBlock -= bytesSkiped;
      } else {
        byte blockType;
        try {
          blockType = in.readByte();
        } catch(Throwable t) {
          throw processUnmarshallingException(t);
        }
        if(blockType == HolowaaServer.THROWABLE_BLOCK) {
          if(totalBytesSkiped > 0) {
            exceptionPending = true;
            break;
          } else {
            throw processServerGeneratedException();
          }
        } else if(blockType == HolowaaServer.EOF_BLOCK) {
          if(totalBytesSkiped > 0) {
            eofPending = true;
            break;
          } else {
           eofPending = true;
           return 0;
          }
        } else if(blockType == HolowaaServer.INCOMPLETE_SEQUENCE_BLOCK) {
          if(totalBytesSkiped > 0) {  //Delay the error until next call
            incompletePending = true;
            break;
          } else {
            throw new IncompleteSequenceException("Lease on fill output stream expired before stream was closed");
          }
        } else if(blockType != HolowaaServer.DATA_BLOCK) {
          throw protocolError("Unkown block type " + blockType);
        }

        //At this point we have a dataBlock
        try {
          remainingBytesInBlock = in.readInt();
        } catch(Throwable t) {
          throw processMarshallingException(t);
        }
      }
    }

    lastByteDelevered += totalBytesSkiped;
    return totalBytesSkiped;
  }

  /**
   * May block reading a header when the current block is used up. It then reports what is both
   * left in the block and already buffered; e.g. 300 left and 120 buffered gives 120. An
   * INCOMPLETE marker here is recorded and 0 is returned, while a THROWABLE marker throws at once.
   */
  public synchronized int available() throws IOException {
    check();
    connect();

    if(exceptionPending)
      throw processServerGeneratedException();
    if(eofPending)
      return 0;
    if(incompletePending)
      throw new IncompleteSequenceException("Lease on fill output stream expired before stream was closed");

    if(remainingBytesInBlock < 1) {
      byte blockType;
      try {
        blockType = in.readByte();
      } catch (Throwable t) {
        throw processUnmarshallingException(t);
      }
      if(blockType == HolowaaServer.THROWABLE_BLOCK) {
        throw processServerGeneratedException();
      } else if(blockType == HolowaaServer.EOF_BLOCK) {
        eofPending = true;
        return 0;
      } else if(blockType == HolowaaServer.INCOMPLETE_SEQUENCE_BLOCK) {
        incompletePending = true;
        return 0;
      } else if(blockType != HolowaaServer.DATA_BLOCK) {
        throw protocolError("Unkown block type " + blockType);
      }

      //At this point we have a readable block
      try {
        remainingBytesInBlock = in.readInt();
      } catch(Throwable t) {
        throw processMarshallingException(t);
      }
    }
    return Math.min(remainingBytesInBlock, in.available());
  }

  /**
   * Repeated calls do nothing; after the first call, check() makes every read, skip and available
   * fail.
   */
  public synchronized void close() throws IOException {
    if(closed) return;
    safeClose();
    closed = true;
  }

  private final byte[] oneBuf = new byte[1];

  /**
   * The & 0xff maps the byte to 0..255 so a stored -1 byte is not taken as end of stream; any
   * non-positive result of the array read becomes -1.
   */
  public synchronized int read() throws IOException {
    int rrslt = read(oneBuf, 0, 1);
    if(rrslt > 0) {
      return oneBuf[0] & 0xff;
    } else {
      return -1;
    }
  }

  public synchronized void mark(int readlimit) {
    throw new UnsupportedOperationException("mark() not supported by this stream");
  }

  public boolean markSupported() {
    return false;
  }

  public synchronized void reset() throws IOException {
    throw new IOException("Reset unsported by this stream");
  }

  //Generic exception handlers.
  private IOException processConnectionException(Throwable t, String destination) throws IOException {
    safeClose();
    if (t instanceof IOException) {
      if (t instanceof ConnectException) {
        throw new java.rmi.ConnectException(
          "Can't connect to " + destination, (Exception) t);
      } else if (t instanceof UnknownHostException) {
        throw new java.rmi.UnknownHostException(
          "Can't find " + destination, (Exception) t);
      } else {
        // Not some specific case, throw generic ConnectIOException
        throw new ConnectIOException(
          "Can't connect to " + destination, (Exception) t);
      }
    } else if (t instanceof Error) {
      throw (Error) t;
    } else {
      throw (RuntimeException) t;
    }
  }

  private IOException processMarshallingException(Throwable t) throws IOException {
    safeClose();
    if (t instanceof IOException) {
      throw new MarshalException("Exception setting up call",
        (IOException) t);
    } else if (t instanceof Error) {
      throw (Error) t;
    } else {
      throw (RuntimeException) t;
    }
  }

  /**
   * ClassNotFoundException is covered as well because the server's exception payload is
   * deserialized with readObject.
   */
  private RemoteException processUnmarshallingException(Throwable t) throws RemoteException {
    safeClose();
    if (t instanceof IOException) {
      // a problem occurred unmarshalling result
      throw new UnmarshalException("Exception reciving result",
        (IOException) t);
    } else if (t instanceof ClassNotFoundException) {
      // a problem occurred unmarshalling result
      throw new UnmarshalException("Exception reciving result",
        (ClassNotFoundException) t);
    } else if (t instanceof Error) {
      throw (Error) t;
    } else {
      throw (RuntimeException) t;
    }
  }

  /**
   * Drops the connection so the next call reconnects and resends the handshake instead of parsing
   * a stream that is out of step.
   */
  private RemoteException protocolError(String message) throws RemoteException {
    safeClose();
    throw new UnmarshalException(message);
  }

  /**
   * Reads a 4-byte length and that many bytes holding a serialized MarshalledObject, then unwraps
   * it. The result is rethrown the way RMI clients expect: ThrowThis throws its enclosed exception
   * and remote exceptions are wrapped in ServerException. IOException and RuntimeException pass
   * through, Error becomes ServerError and other checked exceptions become UnexpectedException.
   */
  private IOException processServerGeneratedException() throws IOException {
    //Get exception from server
    Object t = null;
    try {
      int size = in.readInt();
      byte[] buf = new byte[size];
      in.readFully(buf);
      ByteArrayInputStream stage = new ByteArrayInputStream(buf);
      ObjectInputStream ois = new ObjectInputStream(stage);
      MarshalledObject mo = (MarshalledObject)ois.readObject();
      t = mo.get();
    } catch(Throwable e) {
      throw processUnmarshallingException(e);
    }

    //Process thrown exception
    if (t == null || !(t instanceof Throwable)) {
      // invalid throwable
      throw protocolError("Problem unmarshalling server side exception");
    } else if (t instanceof ThrowThis) {
      // throw enclosed exception
      ((ThrowThis) t).throwRemoteException();
      // throwRemoteException is expected to throw; this return only satisfies the compiler.
      return null;
    } else if (t instanceof RemoteException) {
      // wrap remote exception to add client-side information
      throw new ServerException("Server threw remote exception",
        (RemoteException) t);
    } else if (t instanceof IOException) {
      // can throw thrown exception
      throw (IOException) t;
    } else if (t instanceof RuntimeException) {
      throw (RuntimeException) t;
    } else if (t instanceof Error) {
      throw new ServerError("Error recived from server",
        (Error) t);
    } else if (t instanceof Exception) {
      throw new UnexpectedException(
        "Unexpected Exception from Server",
        (Exception) t);
    } else {
      // invalid exception type
      throw protocolError("Invalid exception " + t);
    }
  }
}
