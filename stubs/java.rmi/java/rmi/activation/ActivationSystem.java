/*
 * Stand-in for the JDK's java.rmi.activation, which JDK 17 removed. Apache River 2.2.2 names
 * these types, so its classes fail to load without them; Holowaa starts its services on River's
 * non-activatable path, where none of this runs. Activation itself is not available here.
 */
package java.rmi.activation;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ActivationSystem extends Remote {
    ActivationID registerObject(ActivationDesc desc)
            throws ActivationException, UnknownGroupException, RemoteException;

    void unregisterObject(ActivationID id)
            throws ActivationException, UnknownObjectException, RemoteException;

    ActivationGroupID registerGroup(ActivationGroupDesc desc)
            throws ActivationException, RemoteException;

    void unregisterGroup(ActivationGroupID id)
            throws ActivationException, UnknownGroupException, RemoteException;
}
