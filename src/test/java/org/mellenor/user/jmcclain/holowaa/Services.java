package org.mellenor.user.jmcclain.holowaa;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.discovery.DiscoveryGroupManagement;
import net.jini.discovery.LookupDiscoveryManager;
import net.jini.lookup.ServiceDiscoveryManager;
import net.jini.space.JavaSpace;

import org.mellenor.user.jmcclain.experimental.bytestore.ByteStore;

/**
 * Starts Reggie, Outrigger and Holowaa once for all tests, the way a user does
 * (bin/run com.sun.jini.start.ServiceStarter config/start-services.config), and runs the programs
 * through bin/run against them.
 */
final class Services {

    static final String LOCATOR = "jini://localhost";
    static final String PACKAGE = "org.mellenor.user.jmcclain.holowaa.";
    private static ServiceDiscoveryManager sdm;

    static synchronized ServiceDiscoveryManager start() throws Exception {
        if (sdm == null) {
            Process services = spawn("services.log", "com.sun.jini.start.ServiceStarter",
                    "config/start-services.config");
            Runtime.getRuntime().addShutdownHook(new Thread(services::destroy));
            sdm = new ServiceDiscoveryManager(new LookupDiscoveryManager(
                    DiscoveryGroupManagement.NO_GROUPS,
                    new LookupLocator[]{new LookupLocator(LOCATOR)}, null), null);
            lookup(new ServiceTemplate(null, new Class[]{ByteStore.class}, null), true);
            lookup(new ServiceTemplate(null, new Class[]{JavaSpace.class}, null), true);
        }
        return sdm;
    }

    static ServiceItem lookup(Class type) throws Exception {
        start();
        return lookup(new ServiceTemplate(null, new Class[]{type}, null), true);
    }

    /** Polls the lookup service for up to a minute until the service is there, or is gone. */
    static ServiceItem lookup(ServiceTemplate tmpl, boolean present) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        ServiceItem si = sdm.lookup(tmpl, null);
        while ((si != null) != present && System.currentTimeMillis() < end) {
            Thread.sleep(250);
            si = sdm.lookup(tmpl, null);
        }
        if ((si != null) != present) {
            throw new AssertionError("lookup of " + tmpl + " never became " + present);
        }
        return si;
    }

    static ServiceItem lookup(ServiceID id, boolean present) throws Exception {
        return lookup(new ServiceTemplate(id, null, null), present);
    }

    /** Starts bin/run with the arguments (JVM options, then the main class and its own). */
    static Process spawn(String log, String... args) throws IOException {
        List<String> cmd = new ArrayList<>(Arrays.asList("bin/run"));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(new File("target", log)).start();
    }

    /** Runs a program to its end and returns what it printed. */
    static String run(String log, String... args) throws Exception {
        Process p = spawn(log, args);
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroy();
            throw new AssertionError(Arrays.toString(args) + " did not end");
        }
        return output(log);
    }

    /** Waits until a running program has printed the text, and returns its output. */
    static String await(String log, String text) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!output(log).contains(text)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(log + " never printed " + text + ":\n" + output(log));
            }
            Thread.sleep(250);
        }
        return output(log);
    }

    static String output(String log) throws IOException {
        return new String(Files.readAllBytes(new File("target", log).toPath()),
                StandardCharsets.ISO_8859_1);
    }

    private Services() {
    }
}
