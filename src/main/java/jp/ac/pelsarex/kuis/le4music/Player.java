package jp.ac.pelsarex.kuis.le4music;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * A class implementing a player for an audio file.
 */
public class Player {
    /**
     * Default parameters
     */
    public static final class Default {
        private Default() {
            throw new AssertionError("this class should not be instantiated");
        }

        /**
         * Length of the line buffer in seconds. At 44100 Hz this gives 4410 samples.
         */
        public static final double bufferDuration = 0.1;

        public static final long initialDelay = 0;

        /**
         * Delay between the end of one play() run and the start of the next.
         */
        public static final long updateDelay = 1; // 1 [ms] = (1e-3 [s])

        public static final TimeUnit timeUnit = TimeUnit.MILLISECONDS;

        /**
         * Length of the analysis window in seconds. At 44100 Hz this gives frameSize = 17640
         * samples.
         */
        public static final double frameDuration = 0.4;
    }

    private final AudioInputStream stream;

    private final AudioFormat format;

    private final int bytesPerSample;

    /**
     * Count of samples read from the stream so far. It is guarded by this in play() and
     * position().
     */
    private int position;

    private final SourceDataLine line;

    private final double bufferDuration;

    private final int bufSize;

    private final double frameDuration;

    private final int frameSize;

    /**
     * Holds the most recent frameSize decoded samples, with the newest at the end. It is written
     * only under the lock on this.
     */
    private final double[] frame; // latest frame

    /**
     * Scheduled executors service
     */
    private final ScheduledExecutorService executor;

    private Player(final AudioInputStream stream, final SourceDataLine line, final AudioFormat format, final double bufferDuration, final double frameDuration, final ScheduledExecutorService executor) throws UnsupportedAudioFileException, LineUnavailableException {
        this.stream = stream;
        this.format = format;
        this.line = line;
        this.bufferDuration = bufferDuration;
        this.frameDuration = frameDuration;
        this.executor = executor;
        // bytes per sample from the sample size in bits
        bytesPerSample = (format.getSampleSizeInBits() >> 3);
        final float sampleRate = format.getSampleRate();
        // Sample counts are truncated toward zero, so 0.1 s at 22050 Hz gives 2205.
        bufSize = (int) (bufferDuration * sampleRate);
        frameSize = (int) (frameDuration * sampleRate);
        frame = new double[frameSize];
        // only 16-bit quantization is implemented
        if (bytesPerSample != 2) { // TODO: possible implementation for 8/32-bit quantization
            // The check runs before line.open, so an unsupported format never opens the line.
            throw new UnsupportedAudioFileException("this class supports only 16-bit quantization");
        }
        // open the line with a buffer of bufSize samples
        if (!line.isOpen()) {
            // A line that is already open keeps whatever buffer size it was opened with.
            line.open(format, bufSize * bytesPerSample);
        }
    }

    /**
     * Create a new player.
     *
     * @param file non-null input file ({@link File})
     * @param bufferDuration
     * @param mixerInfo {@code null} for default mixer
     * @param daemon daemon thread flag (set {@code false} for main class)
     * @return a new player.
     * @throws IOException
     * @throws UnsupportedAudioFileException
     * @throws LineUnavailableException
     */
    public static final Player newPlayer(final File file, final double bufferDuration, final double frameDuration, final Mixer.Info mixerInfo, final boolean daemon) throws IOException, UnsupportedAudioFileException, LineUnavailableException {
        final AudioInputStream stream = AudioSystem.getAudioInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            final AudioFormat format = stream.getFormat();
            final SourceDataLine line = AudioSystem.getSourceDataLine(format, mixerInfo);
            // A single thread means scheduled play() runs never overlap. The daemon flag decides
            // whether this thread keeps the JVM alive.
            final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public final Thread newThread(Runnable r) {
                    final Thread t = new Thread(r);
                    t.setDaemon(daemon);
                    t.setPriority(Thread.MAX_PRIORITY); // priority of play() should be increased
                    return t;
                }
            });
            return new Player(stream, line, format, bufferDuration, frameDuration, executor);
        } catch (UnsupportedAudioFileException | LineUnavailableException | RuntimeException e) {
            // The file is closed again when no player is made from it.
            stream.close();
            throw e;
        }
    }

    /**
     * Create a new player.
     *
     * @param file non-null input file ({@link File})
     * @param bufferDuration
     * @param mixerInfo {@code null} for default mixer
     * @return a new player.
     * @throws IOException
     * @throws UnsupportedAudioFileException
     * @throws LineUnavailableException
     */
    public static final Player newPlayer(final File file, final double bufferDuration, final double frameDuration, final Mixer.Info mixerInfo) throws IOException, UnsupportedAudioFileException, LineUnavailableException {
        // This overload always uses a daemon thread.
        return newPlayer(file, bufferDuration, frameDuration, mixerInfo, true);
    }

    /**
     * Create a new player.
     *
     * @param file non-null input file ({@link File})
     * @return a new player.
     * @throws IOException
     * @throws UnsupportedAudioFileException
     * @throws LineUnavailableException
     */
    public static final Player newPlayer(final File file) throws IOException, UnsupportedAudioFileException, LineUnavailableException {
        // Uses the default durations and the default mixer.
        return newPlayer(file, Default.bufferDuration, Default.frameDuration, null, true);
    }

    /**
     * Audio format getter.
     *
     * @return audio format
     */
    public final AudioFormat getAudioFormat() {
        return format;
    }

    /**
     * Sample rate getter.
     *
     * @return sample rate
     */
    public final double getSampleRate() {
        return format.getSampleRate();
    }

    /**
     * Internal buffer readable duration getter.
     *
     * @return internal buffer readable duration [s]
     */
    public final double getFrameDuration() {
        return frameDuration;
    }

    /**
     * Internal buffer readable size getter.
     *
     * @return internal buffer readable size
     */
    public final int getFrameSize() {
        return frameSize;
    }

    /**
     * An utility function to enclose {@link IOException} from {@link AudioInputStream#read(byte[], int, int)}.
     *
     * @param b buffer of array of bytes (target)
     * @param off the start offset in the destination array (index of buffer)
     * @param len the max number of transfer bytes (should be shorter than size of buffer)
     * @return the total number of bytes read
     * @throws RuntimeException in case of {@link IOException}
     */
    private final int readFromStream(final byte[] b, final int off, final int len) {
        // Wraps the checked exception so the read can run inside the Runnable play().
        try {
            return stream.read(b, off, len);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private boolean updated = false;

    /**
     * Reading the flag also clears it. A second call returns false until play() decodes more data.
     */
    public final synchronized boolean isUpdated() {
        try {
            return updated;
        } finally {
            updated = false;
        }
    }

    /**
     * Playing.
     */
    private final void play() {
        // A fully free buffer with a nonzero frame position means playback ran dry after it had
        // started.
        if (Le4MusicUtils.verbose && line.available() == line.getBufferSize() && line.getLongFramePosition() > 0) {
            System.out.println("Line empty");
        }
        // not equals to {@code 0} for playing
        while (line.available() > 0) { // TODO: more appropriate condition and multi-threading
            synchronized (this) {
                final byte[] buf = new byte[bufSize * bytesPerSample];
                // The read length is bounded by buf.length too, since the mixer may give the line
                // a larger buffer than the one asked for.
                final int bytesRead = readFromStream(buf, 0, Math.min(buf.length, line.available()));
                // -1 means end of stream. stop() shuts the executor down and closes the line and the
                // stream, so nothing is left to write.
                if (bytesRead == -1) {
                    stop();
                    return;
                }
                final int samplesRead = bytesRead / bytesPerSample;
                position += samplesRead;
                line.write(buf, 0, bytesRead);
                // The frame is a sliding window. With frameSize 17640 and 4410 new samples, old
                // samples 4410..17639 move to 0..13229 and the new ones are decoded into
                // 13230..17639.
                if (samplesRead < frameSize) {
                    System.arraycopy(frame, samplesRead, frame, 0, frameSize - samplesRead);
                    PcmCodecs.decodeMonaural(format, buf, 0, frame, frameSize - samplesRead, samplesRead);
                } else {
                    // Only the last frameSize samples of buf are decoded, starting at byte offset
                    // (samplesRead - frameSize) * bytesPerSample.
                    PcmCodecs.decodeMonaural(format, buf, (samplesRead - frameSize) * bytesPerSample, frame, 0, frameSize);
                }
                // Set only after the frame is fully decoded, while still holding the lock.
                updated = true;
            }
        }
    }

    /**
     * position getter
     *
     * @return current position
     */
    public int position() {
        synchronized (this) {
            return position;
        }
    }

    /**
     * Returns a copy taken under the lock, so callers never see a half-updated frame.
     */
    public double[] latestFrame() {
        synchronized (this) {
            // return directly {@code this.frame} violates encapsulation
            return frame.clone();
        }
    }

    /**
     * Start of new thread of player with specific parameters.
     *
     * @param initialDelay
     * @param updateDelay
     * @param timeUnit
     */
    public void start(final long initialDelay, final long updateDelay, final TimeUnit timeUnit) {
        line.start();
        // clear data line
        final int available = line.available();
        // Fills all free buffer space with zero bytes, so the file's audio starts after this
        // silence.
        line.write(new byte[available], 0, available);
        // Fixed delay rather than fixed rate, so a slow run delays the next one instead of queuing
        // runs.
        executor.scheduleWithFixedDelay(this::play, initialDelay, updateDelay, timeUnit);
    }

    /**
     * Start of new thread of player with specific parameters.
     */
    public void start() {
        start(Default.initialDelay, Default.updateDelay, Default.timeUnit);
    }

    /**
     * Stop (of expression "clean up") of the player. The line and the input stream are closed.
     */
    public void stop() {
        // shutdown does not interrupt a running task, so this is usable from inside play(). drain
        // waits for buffered audio to play out before the line stops and closes.
        executor.shutdown();
        line.drain();
        line.stop();
        line.close();
        try {
            stream.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isOpen() {
        return line.isOpen();
    }

    public boolean isRunning() {
        return line.isRunning();
    }

    public boolean isActive() {
        return line.isActive();
    }

    /**
     * Main class to examine the function of player.
     *
     * @param args usual parameter of main, i.e. command line arguments
     *
     * @throws IOException
     * @throws LineUnavailableException
     * @throws UnsupportedAudioFileException
     * @throws ParseException
     */
    public static final void main(final String[] args) throws IOException, LineUnavailableException, UnsupportedAudioFileException, ParseException {
        final Options options = new Options();
        options.addOption("h", "help", false, "display this help and exit");
        options.addOption("m", "mixer", true, "index of mixer to get SourceDataLine");
        options.addOption("b", "buffer", true, "duration of buffer [seconds]");
        options.addOption("f", "frame", true, "duration of frame [seconds]");
        options.addOption("v", "verbose", false, "verbose output");
        final CommandLineParser parser = new DefaultParser();
        final CommandLine cmd = parser.parse(options, args);
        if (cmd.hasOption("h") || cmd.getArgs().length == 0) {
            final HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("Player [OPTION]... WAVFILE", options);
            System.exit(cmd.hasOption("h") ? 0 : 1);
        }
        // Index into AudioSystem.getMixerInfo(). An out-of-range index throws
        // ArrayIndexOutOfBoundsException.
        final Mixer.Info mixerInfo = (cmd.hasOption("m")) ? AudioSystem.getMixerInfo()[Integer.parseInt(cmd.getOptionValue("m"))] : null;
        final double bufferDuration = (cmd.hasOption("b")) ? Double.parseDouble(cmd.getOptionValue("b")) : Default.bufferDuration;
        final double frameDuration = (cmd.hasOption("f")) ? Double.parseDouble(cmd.getOptionValue("f")) : Default.frameDuration;
        Le4MusicUtils.verbose = cmd.hasOption("v");
        final String[] pargs = cmd.getArgs();
        // daemon is false so the player thread keeps the JVM running after main returns. The RMS
        // thread is a daemon.
        final Player player = newPlayer(new File(pargs[0]), bufferDuration, frameDuration, mixerInfo, false);
        // checking RMS every 100 milliseconds
        final ScheduledExecutorService executor = Le4MusicUtils.newSingleDaemonThreadScheduledExecutor();
        executor.scheduleWithFixedDelay(() -> {
            final double[] frame = player.latestFrame();
            // An empty frame averages to 0 through orElse.
            final double rms = Math.sqrt(Arrays.stream(frame).map(x -> x * x).average().orElse(0));
            // An RMS of 0.1 gives -20 dB. Silence gives log10(0), which is -Infinity.
            final double logRms = 20 * Math.log10(rms);
            System.out.printf("RMS %f dB%n", logRms);
        }, 0, 100, TimeUnit.MILLISECONDS);
        player.start();
    }
}
