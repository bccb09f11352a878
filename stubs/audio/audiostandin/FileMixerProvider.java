/*
 * Stand-in for an audio device, which these machines do not have. A Java Sound MixerProvider whose
 * one mixer hands out a SourceDataLine that writes every byte it is given to a file, named by the
 * system property holowaa.audio.out (default audio-out.pcm), so that what was played can be
 * checked. Only what Java Sound and TestMusicClient call does real work.
 */
package audiostandin;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Java Sound asks this provider for its one mixer, and it hands out a new FileMixer each time; the
 * mixer gives a new FileLine for any request that a SourceDataLine satisfies. The FileLine opens
 * the output file in open(format, bufferSize), and each later write goes straight into it.
 */
public class FileMixerProvider extends MixerProvider {

    static final Mixer.Info MIXER_INFO = new Mixer.Info("File", "Holowaa stand-in",
            "Writes played bytes to a file", "1.0") { };
    static final Line.Info LINE_INFO = new DataLine.Info(SourceDataLine.class, null);

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { MIXER_INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        if (MIXER_INFO.equals(info)) {
            return new FileMixer();
        }
        throw new IllegalArgumentException("Unknown mixer " + info);
    }

    /** What the mixer and its line share: no controls, and listeners are not told anything. */
    abstract static class StandInLine implements Line {
        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("No controls");
        }

        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    static class FileMixer extends StandInLine implements Mixer {
        public Mixer.Info getMixerInfo() {
            return MIXER_INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] { LINE_INFO };
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass().isAssignableFrom(SourceDataLine.class);
        }

        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("Unsupported line " + info);
            }
            return new FileLine();
        }

        public int getMaxLines(Line.Info info) {
            return AudioSystem.NOT_SPECIFIED;
        }

        public Line[] getSourceLines() {
            throw new UnsupportedOperationException();
        }

        public Line[] getTargetLines() {
            throw new UnsupportedOperationException();
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new UnsupportedOperationException();
        }

        public void unsynchronize(Line[] lines) {
            throw new UnsupportedOperationException();
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public void open() {
        }

        public void close() {
        }

        public boolean isOpen() {
            return true;
        }
    }

    /** Writes what it plays to the file; its buffer never fills, so it is always all available. */
    static class FileLine extends StandInLine implements SourceDataLine {
        private OutputStream out;
        private AudioFormat format;
        private int bufferSize;
        private boolean running;

        public synchronized void open(AudioFormat format, int bufferSize)
                throws LineUnavailableException {
            try {
                out = new FileOutputStream(System.getProperty("holowaa.audio.out", "audio-out.pcm"));
            } catch (IOException e) {
                throw new LineUnavailableException(e.toString());
            }
            this.format = format;
            this.bufferSize = bufferSize;
        }

        /**
         * Java Sound opens the line with a default buffer size here; this stub throws instead, so
         * callers must pass a size.
         */
        public void open(AudioFormat format) {
            throw new UnsupportedOperationException("open with a buffer size");
        }

        public void open() {
            throw new UnsupportedOperationException("open with a format");
        }

        /**
         * Unlike Java Sound, which blocks until the bytes fit in the buffer and plays them at the
         * format's rate, this returns len at once and does not check that len is a whole number of
         * frames.
         */
        public synchronized int write(byte[] b, int off, int len) {
            try {
                out.write(b, off, len);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return len;
        }

        public synchronized void drain() {
            try {
                out.flush();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * A real line discards its queued data here; this one queues nothing, because write has
         * already passed every byte to the file.
         */
        public void flush() {
        }

        public synchronized void start() {
            running = true;
        }

        public synchronized void stop() {
            running = false;
        }

        public synchronized boolean isRunning() {
            return running;
        }

        public synchronized boolean isActive() {
            return running;
        }

        public synchronized AudioFormat getFormat() {
            return format;
        }

        public synchronized int getBufferSize() {
            return bufferSize;
        }

        public synchronized int available() {
            return bufferSize;
        }

        public int getFramePosition() {
            throw new UnsupportedOperationException();
        }

        public long getLongFramePosition() {
            throw new UnsupportedOperationException();
        }

        public long getMicrosecondPosition() {
            throw new UnsupportedOperationException();
        }

        public float getLevel() {
            throw new UnsupportedOperationException();
        }

        public Line.Info getLineInfo() {
            return LINE_INFO;
        }

        public synchronized void close() {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                out = null;
            }
            running = false;
        }

        public synchronized boolean isOpen() {
            return out != null;
        }
    }
}
