/*
 * Client proxy for lease management that forwards each renew and cancel call unchanged to the
 * server held in the inherited server field. The static factory picks the plain proxy or the
 * constrainable subclass by whether that server implements RemoteMethodControl. The subclass
 * enforces that rule on construction and on deserialization, passes constraint get and set through
 * to the server, and offers the server for proxy trust checks.
 */
package org.mellenor.user.jmcclain.holowaa;

import com.sun.jini.landlord.Landlord;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.rmi.RemoteException;
import java.util.Map;

import net.jini.core.constraint.MethodConstraints;
import net.jini.core.constraint.RemoteMethodControl;
import net.jini.core.lease.LeaseDeniedException;
import net.jini.core.lease.UnknownLeaseException;
import net.jini.id.Uuid;
import net.jini.security.proxytrust.ProxyTrustIterator;
import net.jini.security.proxytrust.SingletonProxyTrustIterator;

class LandlordProxy extends AbstractProxy implements Landlord {

    private static final long serialVersionUID = 1L;

    static LandlordProxy create(HolowaaServer srvr, Uuid uuid) {
        if (srvr instanceof RemoteMethodControl) {
            return new ConstrainableLandlordProxy(srvr, uuid);
        } else {
            return new LandlordProxy(srvr, uuid);
        }
    }

    LandlordProxy(HolowaaServer server, Uuid uuid) {
        super(server, uuid);
    }

    // Reject streams that carry no data for this class
    private void readObjectNoData() throws InvalidObjectException {
        // Without stream data, the inherited server and uuid would stay unset, so such a proxy is
        // never produced.
        throw new InvalidObjectException("server and uuid must be non-null");
    }

    // Inherit javadoc
    public long renew(Uuid cookie, long extension)
            throws LeaseDeniedException, UnknownLeaseException, RemoteException {
        return server.renew(cookie, extension);
    }

    // Inherit javadoc
    public RenewResults renewAll(Uuid[] cookies, long[] extensions)
            throws RemoteException {
        return server.renewAll(cookies, extensions);
    }

    // Inherit javadoc
    public void cancel(Uuid cookie)
            throws UnknownLeaseException, RemoteException {
        server.cancel(cookie);
    }

    // Inherit javadoc
    public Map cancelAll(Uuid[] cookies) throws RemoteException {
        return server.cancelAll(cookies);
    }

    /**
     * Construction and readObject both reject a server that lacks RemoteMethodControl, so the
     * casts in the methods below always succeed.
     */
    static final class ConstrainableLandlordProxy
            extends LandlordProxy
            implements RemoteMethodControl {

        private static final long serialVersionUID = 1L;

        ConstrainableLandlordProxy(HolowaaServer server, Uuid uuid) {
            super(server, uuid);
            if (!(server instanceof RemoteMethodControl)) {
                throw new IllegalArgumentException(
                        "server must implement RemoteMethodControl");
            }
        }

        private void readObject(ObjectInputStream in)
                throws IOException, ClassNotFoundException {
            // The fields must be restored first, so that the type check sees the deserialized
            // server.
            in.defaultReadObject();

            if (!(server instanceof RemoteMethodControl)) {
                throw new InvalidObjectException(
                        "server must implement RemoteMethodControl");
            }
        }

        public RemoteMethodControl setConstraints(
                MethodConstraints constraints) {
            // Wraps the server reference that carries the new constraints in a new proxy with the
            // same uuid; this proxy's own fields stay unchanged.
            HolowaaServer srvr = (HolowaaServer) ((RemoteMethodControl) server).setConstraints(constraints);
            return new ConstrainableLandlordProxy(srvr, uuid);
        }

        public MethodConstraints getConstraints() {
            return ((RemoteMethodControl) server).getConstraints();
        }

        /**
         * Jini proxy trust verification looks up a private method of this name by reflection; the
         * iterator yields only the server, so trust in this proxy rests on that server.
         */
        private ProxyTrustIterator getProxyTrustIterator() {
            return new SingletonProxyTrustIterator(server);
        }
    } // end class ConstrainableLandlordProxy

}
