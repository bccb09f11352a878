/*
 * Stand-in for the JDK's java.rmi.activation, which JDK 17 removed. Apache River 2.2.2 names
 * these types, so its classes fail to load without them; Holowaa starts its services on River's
 * non-activatable path, where none of this runs. Activation itself is not available here.
 */
package java.rmi.activation;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public abstract class ActivationGroup extends UnicastRemoteObject {
    private static final long serialVersionUID = 1L;

    protected ActivationGroup(ActivationGroupID groupID) throws RemoteException {
        throw new UnsupportedOperationException("java.rmi.activation is not available");
    }

    public static ActivationGroup createGroup(ActivationGroupID id, ActivationGroupDesc desc,
            long incarnation) throws ActivationException {
        throw new ActivationException("java.rmi.activation is not available");
    }

    public static ActivationSystem getSystem() throws ActivationException {
        throw new ActivationException("java.rmi.activation is not available");
    }
}
