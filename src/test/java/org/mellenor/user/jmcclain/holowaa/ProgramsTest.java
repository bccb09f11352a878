/*
 * Runs the command-line clients and the load test as separate bin/run processes against the
 * services that Services.start launches, then checks their printed output and the files they
 * write. The write client stays running until it prints Sleeping forever. Readers and the music
 * client run to their end, and each writer process is destroyed in a finally block. The audio
 * inputs are generated with javax.sound, so the expected PCM bytes are known exactly.
 */
package org.mellenor.user.jmcclain.holowaa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mellenor.user.jmcclain.holowaa.Services.LOCATOR;
import static org.mellenor.user.jmcclain.holowaa.Services.PACKAGE;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.Adler32;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;

/** The four programs, run through bin/run against the started services. */
public class ProgramsTest {

    @BeforeClass
    public static void startServices() throws Exception {
        Services.start();
    }

    /** Jobs 2 and 3: the writer publishes a file, the reader gets it back with or without a lease. */
    @Test
    public void readClientGetsWhatWriteClientSent() throws Exception {
        byte[] data = new byte[300000];
        new Random(1).nextBytes(data);
        File in = new File("target/programs-in.bin");
        File out = new File("target/programs-out.bin");
        Files.write(in.toPath(), data);
        // The expected line uses an Adler32 over all 300000 bytes, printed by Long.toHexString in
        // lowercase hex without leading zeros. Both clients' output must contain it.
        Adler32 adler = new Adler32();
        adler.update(data);
        String checksum = "Adler-32 checksum = " + Long.toHexString(adler.getValue());

        // The same name, programs, is passed to the reader below, so the reader finds the writer's
        // data under it.
        Process writer = Services.spawn("programs-write.log", PACKAGE + "TestWriteClient",
                LOCATOR, "4096", "programs", "60000", in.getPath());
        try {
            // await returns only once the log contains this text, so the reader starts after the
            // writer has printed its sent count.
            String written = Services.await("programs-write.log", "Sleeping forever");
            assertTrue(written.contains("300000 bytes sent"));
            assertTrue(written.contains(checksum));

            String read = Services.run("programs-read.log", PACKAGE + "TestReadClient",
                    LOCATOR, "4096", "programs", out.getPath());
            assertTrue(read, read.contains("Getting lease"));
            assertTrue(read.contains(checksum));
            assertArrayEquals(data, Files.readAllBytes(out.toPath()));

            // With STDOUT the data goes into the log. The log is decoded as ISO-8859-1, one
            // character per byte, so the whole payload must appear there unchanged. With no-renew,
            // the Getting lease line must not be printed.
            String stdout = Services.run("programs-stdout.log", PACKAGE + "TestReadClient",
                    LOCATOR, "4096", "programs", "STDOUT", "no-renew");
            assertFalse(stdout.contains("Getting lease"));
            assertTrue(stdout.contains(checksum));
            assertTrue(stdout.contains(new String(data, StandardCharsets.ISO_8859_1)));
        } finally {
            writer.destroy();
        }
    }

    /** Job 4: PCM is played as it is, µ-law decoded to 16-bit signed big-endian PCM. */
    @Test
    public void musicClientPlaysEveryFrame() throws Exception {
        byte[] pcm = new byte[16000];
        // Generates 8000 samples of a 440 Hz sine at 8000 Hz with amplitude 12000. Each sample is
        // stored low byte first to match the signed little-endian format below, giving 16000
        // bytes, one second.
        for (int i = 0; i < pcm.length / 2; i++) {
            short sample = (short) (12000 * Math.sin(2 * Math.PI * 440 * i / 8000));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        AudioFormat pcmFormat = new AudioFormat(8000f, 16, 1, true, false);
        File wav = new File("target/music.wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), pcmFormat, 8000),
                AudioFileFormat.Type.WAVE, wav);
        // WAV carries the PCM unchanged, so the played bytes must equal the generated array
        // exactly.
        assertArrayEquals(pcm, play(wav, "music-wav"));

        // Encoding to µ-law loses precision, so the expected output is the AU file decoded back to
        // 16-bit signed big-endian PCM, not the original samples.
        AudioFormat ulaw = new AudioFormat(AudioFormat.Encoding.ULAW, 8000f, 8, 1, 1, 8000f, true);
        File au = new File("target/music.au");
        AudioSystem.write(AudioSystem.getAudioInputStream(ulaw,
                new AudioInputStream(new ByteArrayInputStream(pcm), pcmFormat, 8000)),
                AudioFileFormat.Type.AU, au);
        AudioFormat decoded = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 8000f, 16, 1, 2, 8000f, true);
        byte[] expected = AudioSystem.getAudioInputStream(decoded, AudioSystem.getAudioInputStream(au))
                .readAllBytes();
        // Each one-byte µ-law sample decodes to two bytes, so 8000 samples give 16000 bytes again.
        assertEquals(16000, expected.length);
        assertArrayEquals(expected, play(au, "music-au"));
    }

    private static byte[] play(File sound, String id) throws Exception {
        Process writer = Services.spawn(id + "-write.log", PACKAGE + "TestWriteClient",
                LOCATOR, "4096", id, "60000", sound.getPath());
        try {
            Services.await(id + "-write.log", "Sleeping forever");
            File played = new File("target/" + id + ".pcm");
            // The holowaa.audio.out property names the file that the test reads back as the played
            // bytes.
            String out = Services.run(id + ".log", "-Dholowaa.audio.out=" + played.getPath(),
                    PACKAGE + "TestMusicClient", LOCATOR, id);
            assertTrue(out, out.contains("Sample Rate = 8000.0"));
            assertTrue(out.contains("buffer size = 160000 bytes"));
            assertTrue(out.contains("draining"));
            return Files.readAllBytes(played.toPath());
        } finally {
            writer.destroy();
        }
    }

    /** Job 5: every writer and reader is done, no checksum mismatch, both throughputs print. */
    @Test
    public void loadTestRunsClean() throws Exception {
        String out = Services.run("loadtest.log", PACKAGE + "LoadTest",
                LOCATOR, "4096", "2", "2", "1", "200000", "50000");
        // Counts the occurrences of " done" as the number of split pieces minus one; eight are
        // expected.
        assertEquals(out, 8, out.split(" done").length - 1);
        assertFalse(out.contains("missmatch"));
        assertTrue(out.contains("Write throughput:"));
        assertTrue(out.contains("Post read throughput:"));
    }
}
