/*
 * Serves as the ByteStore proxy that clients find in lookup. newByteSequence and getAdmin both
 * forward to the server held by AbstractProxy, so creating sequences and getting the admin both
 * happen on the server side.
 */
package org.mellenor.user.jmcclain.holowaa;

import java.io.IOException;
import java.rmi.RemoteException;

import net.jini.admin.Administrable;
import net.jini.id.Uuid;

import org.mellenor.user.jmcclain.experimental.bytestore.ByteSequence;
import org.mellenor.user.jmcclain.experimental.bytestore.ByteStore;

/**
 * The service proxy registered in lookup services: a ByteStore that also hands out the admin.
 */
class HolowaaProxy extends AbstractProxy implements ByteStore, Administrable {

    private static final long serialVersionUID = 1L;

    static HolowaaProxy create(HolowaaServer srvr, Uuid uuid) {
        return new HolowaaProxy(srvr, uuid);
    }

    HolowaaProxy(HolowaaServer server, Uuid uuid) {
        super(server, uuid);
    }

    public ByteSequence newByteSequence(long leaseDuration) throws IOException {
        return server.newByteSequence(leaseDuration);
    }

    /**
     * Returns whatever admin the server gives out; AdminTest casts it to both JoinAdmin and
     * DestroyAdmin.
     */
    public Object getAdmin() throws RemoteException {
        return server.getAdmin();
    }
}
