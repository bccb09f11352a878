/*
 * Stand-in for the JDK's java.rmi.activation, which JDK 17 removed. Apache River 2.2.2 names
 * these types, so its classes fail to load without them; Holowaa starts its services on River's
 * non-activatable path, where none of this runs. Activation itself is not available here.
 */
package java.rmi.activation;

public class ActivateFailedException extends java.rmi.RemoteException {
    private static final long serialVersionUID = 1L;

    public ActivateFailedException(String s) {
        super(s);
    }

    public ActivateFailedException(String s, Exception ex) {
        super(s, ex);
    }
}
