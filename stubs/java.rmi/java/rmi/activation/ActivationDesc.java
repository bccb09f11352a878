/*
 * Stand-in for the JDK's java.rmi.activation, which JDK 17 removed. Apache River 2.2.2 names
 * these types, so its classes fail to load without them; Holowaa starts its services on River's
 * non-activatable path, where none of this runs. Activation itself is not available here.
 */
package java.rmi.activation;

import java.io.Serializable;
import java.rmi.MarshalledObject;

public final class ActivationDesc implements Serializable {
    private static final long serialVersionUID = 1L;

    public ActivationDesc(ActivationGroupID groupID, String className, String location,
            MarshalledObject<?> data, boolean restart) {
        throw new UnsupportedOperationException("java.rmi.activation is not available");
    }
}
