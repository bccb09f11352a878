/*
 * Starts a separate Holowaa exported with JrmpExporter instead of the configured exporter and
 * checks that its remote reference is the generated JRMP stub. It then creates a sequence, renews
 * its lease, fills it and reads it back through a service proxy unmarshalled as a client would get
 * it. The server is destroyed in finally whatever the outcome.
 */
package org.mellenor.user.jmcclain.holowaa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.rmi.MarshalledObject;

import net.jini.core.lease.Lease;

import org.junit.Test;
import org.mellenor.user.jmcclain.experimental.bytestore.ByteSequence;
import org.mellenor.user.jmcclain.experimental.bytestore.ByteStore;

/** Job 9: exported over JRMP, the service works through HolowaaServerImpl_Stub. */
public class JrmpTest {

    @Test(timeout = 120000)
    public void fillRenewAndReadBackThroughTheJrmpStub() throws Exception {
        Services.start();
        HolowaaServerImpl impl = new TransientHolowaaServerImpl(new String[]{
            "config/holowaa.config",
            "org.mellenor.user.jmcclain.holowaa.logDir=\"target/jrmp-log\"",
            "org.mellenor.user.jmcclain.holowaa.exporter=new net.jini.jrmp.JrmpExporter()"}, null);
        try {
            assertTrue(impl.getProxy() instanceof HolowaaServerImpl_Stub);
            // Going through a MarshalledObject copy makes the calls travel through the serialized
            // proxy and stub rather than local objects.
            ByteStore store = (ByteStore) new MarshalledObject<>(impl.getServiceProxy()).get();
            ByteSequence seq = store.newByteSequence(60000);
            Lease lease = seq.getLease();
            lease.renew(30000);
            // Renewing to 30000 from an initial 60000 must shorten the expiration, so renew sets
            // it from now instead of extending it.
            assertEquals(System.currentTimeMillis() + 30000, lease.getExpiration(), 1000);
            byte[] data = ByteStoreTest.fill(seq, 20000);
            assertArrayEquals(data, ByteStoreTest.readAll(seq.getAccessor().newInputStream()));
        } finally {
            impl.destroy();
        }
    }
}
