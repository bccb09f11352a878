/*
 * Drives a separately started Holowaa through its admin. The main test builds a
 * TransientHolowaaServerImpl with configuration overrides and finds it in the shared lookup
 * service by its ServiceID. It then changes the service's attributes, locators and groups through
 * JoinAdmin, destroys it, and checks that it left lookup, removed its log directory, reached the
 * unregister callback and refused data connections. A second Reggie, started by reflection, gives
 * it a locator to add and remove. The other test checks that a configuration without a log
 * directory makes the constructor throw.
 */
package org.mellenor.user.jmcclain.holowaa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.jini.admin.DestroyAdmin;
import com.sun.jini.start.LifeCycle;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.ConnectException;
import java.rmi.MarshalledObject;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.jini.admin.Administrable;
import net.jini.admin.JoinAdmin;
import net.jini.config.NoSuchEntryException;
import net.jini.core.discovery.LookupLocator;
import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.lookup.entry.Comment;
import net.jini.lookup.entry.Name;

import org.junit.Test;

/**
 * Job 8: a Holowaa of its own, started as ServiceStarter starts it, administered through the admin
 * that its service proxy hands out, then destroyed; and a start that its configuration fails.
 */
public class AdminTest {

    @Test(timeout = 120000)
    public void adminChangesWhatTheServiceJoinsWithAndDestroysIt() throws Exception {
        // Must run first: the lookups below use the discovery manager that start creates, aimed at
        // the shared Reggie.
        Services.start();
        File logDir = new File("target/admin-log");
        BlockingQueue<Object> unregistered = new LinkedBlockingQueue<>();
        // The overrides after the config file path set the log directory and add a Name attribute.
        // The queue collects whatever the second argument is called with, and after destroy the
        // test expects impl itself there.
        HolowaaServerImpl impl = new TransientHolowaaServerImpl(new String[]{
            "config/holowaa.config",
            "org.mellenor.user.jmcclain.holowaa.logDir=\"" + logDir.getPath() + "\"",
            "org.mellenor.user.jmcclain.holowaa.initialLookupAttributes="
                + "new net.jini.core.entry.Entry[]{new net.jini.lookup.entry.Name(\"admin-test\")}"},
            unregistered::add);
        ServiceID id = impl.getServiceID();
        ServiceItem item = Services.lookup(id, true);
        assertTrue(Arrays.asList(item.attributeSets).contains(new Name("admin-test")));
        assertTrue(logDir.isDirectory());

        // Marshalling and unmarshalling the admin copies it the way a remote client would receive
        // it. The calls below therefore go through a serialized AdminProxy, not a local reference.
        Object admin = new MarshalledObject<>(((Administrable) item.service).getAdmin()).get();
        JoinAdmin join = (JoinAdmin) admin;
        LookupLocator here = new LookupLocator(Services.LOCATOR);
        // The shared configuration starts the service in group holowaa with the single locator of
        // the shared lookup service. The changes below are measured against these values.
        assertArrayEquals(new String[]{"holowaa"}, join.getLookupGroups());
        assertArrayEquals(new LookupLocator[]{here}, join.getLookupLocators());

        join.addLookupAttributes(new Entry[]{new Comment("added")});
        // Polls for up to a minute until an item matching both the ServiceID and the new Comment
        // appears. A match shows that the added attribute reached the registrar.
        Services.lookup(new ServiceTemplate(id, null, new Entry[]{new Comment("added")}), true);

        // This registrar listens on 4162 and joins only group second. Holowaa can therefore reach
        // it only through the locator added below.
        Object second = startLookupService(4162);
        try {
            LookupLocator there = new LookupLocator("jini://localhost:4162");
            join.addLookupLocators(new LookupLocator[]{there});
            ServiceRegistrar registrar = there.getRegistrar();
            long end = System.currentTimeMillis() + 60000;
            // Asks the second registrar directly every 250 ms and fails once 60 seconds have
            // passed.
            while (registrar.lookup(new ServiceTemplate(id, null, null)) == null) {
                assertTrue("never registered in the second lookup service", System.currentTimeMillis() < end);
                Thread.sleep(250);
            }
            join.removeLookupLocators(new LookupLocator[]{there});
            assertArrayEquals(new LookupLocator[]{here}, join.getLookupLocators());
            // Setting groups replaces the whole list rather than adding to it.
            join.setLookupGroups(new String[]{"elsewhere"});
            assertArrayEquals(new String[]{"elsewhere"}, join.getLookupGroups());
        } finally {
            // The registrar's class is known only at runtime, so destroy is called by reflection.
            second.getClass().getMethod("destroy").invoke(second);
        }

        // The endpoint is taken before destroy so that connecting to it can be tried afterwards.
        EndPoint data = impl.getDataTransferEndPoint();
        ((DestroyAdmin) admin).destroy();
        // Polls until the ServiceID is absent from the shared lookup service.
        Services.lookup(id, false);
        assertFalse(logDir.exists());
        assertSame(impl, unregistered.poll(30, TimeUnit.SECONDS));
        try {
            data.connect();
            fail("the destroyed service still takes data connections");
        } catch (ConnectException e) {
        }
    }

    /** Job 1: a configuration without the log directory fails the start instead of hanging it. */
    @Test(timeout = 30000)
    public void startWithoutLogDirFails() throws Exception {
        try {
            // The lone argument - yields a configuration with no entries, so the required logDir
            // entry is missing and NoSuchEntryException must come out of the constructor.
            new TransientHolowaaServerImpl(new String[]{"-"}, null);
            fail("started without a log directory");
        } catch (NoSuchEntryException e) {
        }
    }

    /** A second Reggie, on its own port and in a group that Holowaa does not join. */
    private static Object startLookupService(int port) throws Exception {
        // The constructor is not public, so it is found by reflection and made accessible before
        // use.
        Constructor<?> c = Class.forName("com.sun.jini.reggie.TransientRegistrarImpl")
                .getDeclaredConstructor(String[].class, LifeCycle.class);
        c.setAccessible(true);
        return c.newInstance(new String[]{"config/reggie.config",
            "com.sun.jini.reggie.initialUnicastDiscoveryPort=" + port,
            "com.sun.jini.reggie.initialMemberGroups=new String[]{\"second\"}"}, null);
    }
}
