/*
 * Stand-in for the JDK's java.rmi.activation, which JDK 17 removed. Apache River 2.2.2 names
 * these types, so its classes fail to load without them; Holowaa starts its services on River's
 * non-activatable path, where none of this runs. Activation itself is not available here.
 */
package java.rmi.activation;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RemoteServer;

public abstract class Activatable extends RemoteServer {
    private static final long serialVersionUID = 1L;

    public static Remote exportObject(Remote obj, ActivationID id, int port,
            RMIClientSocketFactory csf, RMIServerSocketFactory ssf) throws RemoteException {
        throw new UnsupportedOperationException("java.rmi.activation is not available");
    }

    public static boolean unexportObject(Remote obj, boolean force)
            throws NoSuchObjectException {
        throw new UnsupportedOperationException("java.rmi.activation is not available");
    }
}
