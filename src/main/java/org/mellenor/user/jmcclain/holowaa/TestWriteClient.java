/*
 * Uploads a file or standard input into a new byte sequence and publishes it in a JavaSpace for
 * readers. main finds a ByteStore, creates a sequence with the requested lease length and hands
 * that lease to a LeaseRenewalManager. It then finds a JavaSpace, removes every ByteSequenceEntry
 * with the same id and writes a fresh one carrying the sequence's accessor. Only then is the data
 * streamed into the fill output stream with an Adler-32 checksum, after which the thread sleeps
 * forever so the lease keeps being renewed.
 */
package org.mellenor.user.jmcclain.holowaa;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RMISecurityManager;
import java.util.zip.Adler32;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.discovery.DiscoveryGroupManagement;
import net.jini.discovery.LookupDiscoveryManager;
import net.jini.lease.LeaseRenewalManager;
import net.jini.lookup.ServiceDiscoveryManager;
import net.jini.space.JavaSpace;

import org.mellenor.user.jmcclain.experimental.bytestore.ByteSequence;
import org.mellenor.user.jmcclain.experimental.bytestore.ByteStore;

public class TestWriteClient
{
    public static void main(String[] argv)
    {
        try {
            System.setSecurityManager(new RMISecurityManager());
            String[] groups = DiscoveryGroupManagement.NO_GROUPS;
            LookupLocator[] locators = null;
            String darg = argv[0];
            if (darg.startsWith("jini://"))
                locators = new LookupLocator[] { new LookupLocator(darg) };
            else
                groups = new String[] { darg };

            int bufSize = Integer.parseInt(argv[1]);
            String cordID = argv[2];
            // The lease length in milliseconds serves both as the initial sequence lease and as
            // the renewal step.
            long leaseLength = Long.parseLong(argv[3]);

            // Without a fifth argument the data is read from standard input.
            File inputFile = argv.length < 5 ? null : new File(argv[4]);

            LeaseRenewalManager lrm = new LeaseRenewalManager();
            Adler32 checksum = new Adler32();

            LookupDiscoveryManager ldm = new LookupDiscoveryManager(groups, 
                                                                    locators,
                                                                    null);
            ServiceRegistrar[] registrars = ldm.getRegistrars();
            while (registrars.length == 0) {
                Thread.sleep(1000);
                System.out.print(".");
                registrars = ldm.getRegistrars();
            }
            System.out.println();

            ServiceDiscoveryManager sdm = new ServiceDiscoveryManager(ldm,
                                                                      null);


            ServiceTemplate tmpl = new ServiceTemplate(null, 
                                                       new Class[] { ByteStore.class }, null);
            ServiceItem si = sdm.lookup(tmpl, null);
            while (si == null) {
                Thread.sleep(1000);
                System.out.print(".");
                si = sdm.lookup(tmpl, null);
            }
            System.out.println();
            System.out.println("Found ByteStore");
            ByteStore bs = (ByteStore)si.service;
            ByteSequence bc = bs.newByteSequence(leaseLength);
            // Renewed for an unbounded total; renewals stop only when the process ends.
            lrm.renewFor(bc.getLease(), Long.MAX_VALUE, leaseLength, null);

            tmpl = new ServiceTemplate(null, 
                                       new Class[] { JavaSpace.class }, null);
            si = sdm.lookup(tmpl, null);
            while (si == null) {
                Thread.sleep(1000);
                System.out.print(".");
                si = sdm.lookup(tmpl, null);
            }
            System.out.println();
            System.out.println("Found a space");
            JavaSpace space = (JavaSpace)si.service;

            ByteSequenceEntry bse = new ByteSequenceEntry(cordID);
            long count = 0;
            // take with a timeout of 0 returns null as soon as no matching entry remains, so this
            // loop clears earlier entries with this id before the new one is written.
            while (null != space.take(bse, null, 0)) {
                count++;
            }
            System.out.println("Removed "+count+" ByteSequenceEntry(s)");

            bse.accessor = bc.getAccessor();
            // The entry is written before any data is filled, so a reader can find it while the
            // upload is still running.
            space.write(bse, null, Long.MAX_VALUE);


            InputStream is = inputFile == null ? System.in : new FileInputStream(inputFile); 
            OutputStream os = bc.getFillOutputStream();
            byte[] buf = new byte[bufSize];
            long start = System.currentTimeMillis();
            long sent = 0;
            long sentMod = 0;
            // Stops when read returns zero or less: at end of input, or at once if the buffer size
            // is 0.
            for(int read = is.read(buf); read > 0; read = is.read(buf)) {
                os.write(buf, 0, read);
                checksum.update(buf, 0, read);
                sent += read;
                sentMod += read;
                if (sentMod > (1024 * 1024)) {
                    System.out.print("M");
                    System.out.flush();
                    sentMod -= 1024 * 1024;
                }
            }
            is.close();
            
            // The fill stream is closed before the timer stops, so the measured period includes
            // the close.
            os.close();
            long period = System.currentTimeMillis() - start;

            System.out.println("\n"+sent+" bytes sent in "+period+" ms ("+((sent/(1024.0*1024.0))/(period/1000.0)) +"MB/s)");
            System.out.println("Adler-32 checksum = "+Long.toHexString(checksum.getValue()));

            // Keeping the process alive keeps the LeaseRenewalManager renewing; once it is killed,
            // the sequence lease is no longer renewed.
            System.out.println("Sleeping forever (renewing lease), kill to end");
            Thread.sleep(Long.MAX_VALUE);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
