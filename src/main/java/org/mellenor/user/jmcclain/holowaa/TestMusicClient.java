/*
 * Plays audio stored in a byte sequence published through a JavaSpace. main discovers lookup
 * services from the first argument, waits for any JavaSpace, then polls it for a ByteSequenceEntry
 * matching the second argument. Unless a third argument is given, the entry's accessor is leased
 * and the lease is handed to a LeaseRenewalManager. The accessor's stream is decoded with Java
 * Sound, µ-law or A-law is widened to signed PCM, and bytes are copied to a SourceDataLine through
 * read, which waits out indefinite RemoteExceptions.
 */
package org.mellenor.user.jmcclain.holowaa;

import com.sun.jini.constants.ThrowableConstants;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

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

public class TestMusicClient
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

            String cordID = argv[1];

            // Any third argument, whatever its value, turns lease renewal off.
            boolean renew = argv.length < 3;

            LeaseRenewalManager lrm = new LeaseRenewalManager();

            LookupDiscoveryManager ldm = new LookupDiscoveryManager(groups, 
                                                                    locators,
                                                                    null);
            ServiceRegistrar[] registrars = ldm.getRegistrars();
            // Polls once a second, printing a dot, until at least one lookup service is
            // discovered; there is no timeout.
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
            // read leaves the entry in the space for other clients; each attempt waits up to 1000
            // ms, so the loop polls about once a second with no overall limit.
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
                // Requests a 60000 ms lease, then renews it in 60000 ms steps for an unbounded
                // total until the process exits.
                Lease l = bce.accessor.newLease(60 * 1000);
                lrm.renewFor(l, Long.MAX_VALUE, 60 * 1000, null);
            }

            // Buffering supplies the mark/reset support that AudioSystem.getAudioInputStream needs
            // to probe the audio format.
            InputStream is = new BufferedInputStream(bce.accessor.newInputStream());

            AudioInputStream stream = AudioSystem.getAudioInputStream(is);
            AudioFormat format = stream.getFormat();
            System.out.println("stream is "+stream.getClass().getName());
            System.out.println("Encoding    = "+format.getEncoding());
            System.out.println("Sample Rate = "+format.getSampleRate());
            System.out.println("Sample Size = "+format.getSampleSizeInBits()+" bits");
            System.out.println("Channels    = "+format.getChannels());
            System.out.println("Frame Size  = "+format.getFrameSize());
            System.out.println("Frame Rate  = "+format.getFrameRate());
            System.out.println("Big Endian  = "+format.isBigEndian());

            // µ-law and A-law are widened to big-endian signed PCM with doubled sample and frame
            // sizes, so 8-bit mono with 1-byte frames becomes 16-bit with 2-byte frames at the
            // same rate; format is replaced too, so the sizes below use the converted frame size.
            if (format.getEncoding() == AudioFormat.Encoding.ULAW ||
                format.getEncoding() == AudioFormat.Encoding.ALAW) {
                AudioFormat tmp = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 
                                                  format.getSampleRate(), 
                                                  format.getSampleSizeInBits() * 2, 
                                                  format.getChannels(), 
                                                  format.getFrameSize() * 2, 
                                                  format.getFrameRate(), 
                                                  true);  // big endian
                stream = AudioSystem.getAudioInputStream(tmp, stream);
                format = tmp;
            }

            DataLine.Info info = new DataLine.Info(
                SourceDataLine.class,
                stream.getFormat(),
                ((int)stream.getFrameLength() * format.getFrameSize()));

            SourceDataLine dataLine = (SourceDataLine)AudioSystem.getLine(info);
            try {
                // Bytes per second of audio: 44100 Hz 16-bit stereo has 4-byte frames, giving
                // 176400, so the line is opened with a ten-second buffer of 1764000 bytes.
                int Bps = format.getFrameSize() * Math.round(format.getFrameRate());
                dataLine.open(format, Bps * 10);
                // With the line stopped and nothing written, available() reports the whole buffer,
                // which is taken as its real size because open may grant a size other than the one
                // requested.
                dataLine.stop();
                int available = dataLine.available();
                int dlbSize = available;
                double dlbLength = (double)dlbSize / (double)Bps;
                System.out.println("buffer size = "+dlbSize+" bytes, ("+dlbLength+" seconds)");
                // The copy buffer is the line buffer or 65568 bytes, whichever is smaller.
                byte[] buf = new byte[Math.min(dlbSize, 65568)];

                int totalRead = 0;
                int read;
                dataLine.start();
                while(true) {
                    // A negative count marks end of stream; drain blocks until queued audio has
                    // played, before the finally block closes the line.
                    read = read(stream, buf);
                    if (read < 0) {
                        System.out.println("draining");
                        dataLine.drain();
                        break;
                    }
                    totalRead += read;
                    available = dataLine.available();
                    System.out.println("read = "+read+","+totalRead+","+available);
                    // write blocks while the line buffer is full, which paces this loop to
                    // playback speed.
                    dataLine.write(buf, 0, read);
                }
            } finally {
                dataLine.close();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Ends the process after playback or after any caught failure.
        System.exit(0);
    }

    // Reads into buf, retrying with a growing back-off while the
    // RemoteException is classed as retryable.
    private static int read(AudioInputStream is, byte[] buf) throws IOException
    {
        // Raised before each sleep, so the waits run 2000, 3000, 4000, then 5000 ms for every
        // later retry.
        int back_off = 1000;

        do {
            try {

                return is.read(buf, 0, buf.length);

            } catch (RemoteException t) {

                // Only an indefinite failure is waited out and retried; any other is rethrown.
                int ti = ThrowableConstants.retryable(t);
                if (ti != ThrowableConstants.INDEFINITE)
                    throw t;
                System.err.println("RemoteException reading data:"+t);
                back_off += 1000;
                if (back_off > 5000)
                    back_off = 5000;
                try {
                    Thread.currentThread().sleep(back_off);
                } catch (InterruptedException t2) {
                    // An interrupt during the back-off is reported as InterruptedIOException so
                    // the method keeps to its IOException signature.
                    throw new InterruptedIOException();
                }
            }

        } while (true);
    }
}
