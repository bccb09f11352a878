package org.mellenor.user.jmcclain.holowaa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RMISecurityManager;
import java.util.zip.Adler32;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.lease.Lease;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.discovery.DiscoveryGroupManagement;
import net.jini.discovery.LookupDiscoveryManager;
import net.jini.lease.LeaseRenewalManager;
import net.jini.lookup.ServiceDiscoveryManager;
import net.jini.space.JavaSpace;

public class TestReadClient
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

            // A non-numeric size makes Integer.parseInt throw; a size of zero makes the first read
            // return 0, so nothing is copied.
            int bufSize = Integer.parseInt(argv[1]);
            String cordID = argv[2];

            // Output goes to a file only when a fourth argument other than STDOUT is given; null
            // selects standard output.
            File outputFile = argv.length < 4 ? null : 
                (argv[3].equals("STDOUT") ? null : new File(argv[3]));

            boolean renew = argv.length < 5;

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
                                                       new Class[] { JavaSpace.class }, null);
            ServiceItem si = sdm.lookup(tmpl, null);
            while (si == null) {
                Thread.sleep(1000);
                System.out.print(".");
                si = sdm.lookup(tmpl, null);
            }
            System.out.println();
            System.out.println("Found a space");
            JavaSpace space = (JavaSpace)si.service;

            ByteSequenceEntry eTmpl = new ByteSequenceEntry(cordID);
            // read leaves the entry for other readers; each attempt waits up to 1000 ms.
            ByteSequenceEntry bce = (ByteSequenceEntry)space.read(eTmpl, 
                                                                  null, 
                                                                  1000);
            while (bce == null) {
                bce = (ByteSequenceEntry)space.read(eTmpl, null, 1000);
                System.out.print(".");
            }
            System.out.println();
            System.out.println("Found ByteSequenceEntry");

            if (renew) {
                System.out.println("Getting lease");
                // Requests a 60000 ms lease on the accessor and renews it in 60000 ms steps until
                // the process exits.
                Lease l = bce.accessor.newLease(60 * 1000);
                lrm.renewFor(l, Long.MAX_VALUE, 60 * 1000, null);
            }

            InputStream is = bce.accessor.newInputStream();
            OutputStream os = outputFile == null ? null : 
                new FileOutputStream(outputFile);
                
            byte[] buf = new byte[bufSize];
            long start = System.currentTimeMillis();
            long rcvd = 0;
            long rcvdMod = 0;
            for(int read = is.read(buf); read > 0; read = is.read(buf)) {
                checksum.update(buf, 0, read);
                rcvd += read;
                rcvdMod += read;
                if (os == null)
                    System.out.write(buf, 0, read);
                else
                    os.write(buf, 0, read);
                // One M is printed per mebibyte crossed: with 600000-byte reads, the second read
                // brings the counter to 1200000, prints M and carries 151424 forward.
                if (rcvdMod > (1024 * 1024)) {
                    System.out.print("M");
                    System.out.flush();
                    rcvdMod -= 1024 * 1024;
                }
            }
            
            is.close();
            // Measured from before the first read to after close, so any wait for data is
            // included.
            long period = System.currentTimeMillis() - start;

            // Throughput in MiB per second: 2097152 bytes in 1000 ms prints 2.0MB/s.
            System.out.println("\n"+rcvd+" bytes received in "+period+" ms ("+((rcvd/(1024.0*1024.0))/(period/1000.0)) +"MB/s)");
            // The write client prints its checksum in the same format, so the two lines can be
            // compared to confirm the bytes match.
            System.out.println("Adler-32 checksum = "+Long.toHexString(checksum.getValue()));

            if (os != null)
                os.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Ends the process after success or after a caught failure.
        System.exit(0);
    }
}
