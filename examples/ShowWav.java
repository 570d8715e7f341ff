import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import jp.ac.pelsarex.kuis.le4music.PcmCodecs;
import jp.ac.pelsarex.kuis.le4music.Plot;

/**
 * Example of the library: shows the waveform of a WAV file's first channel and an image of all
 * its channels. Closing a window ends the program.
 */
public final class ShowWav {
    /**
     * @param args the WAV file
     * @throws Exception if the file cannot be read
     */
    public static void main(final String[] args) throws Exception {
        final AudioInputStream stream = AudioSystem.getAudioInputStream(new File(args[0]));
        final AudioFormat format = stream.getFormat();
        final double[][] channels = PcmCodecs.decode(format, stream.readAllBytes());
        final int frames = channels[0].length;

        final double[] time = new double[frames];
        final double[][] z = new double[frames][channels.length]; // [time][channel]
        for (int i = 0; i < frames; i++) {
            time[i] = i / format.getSampleRate();
            for (int c = 0; c < channels.length; c++) {
                z[i][c] = channels[c][i];
            }
        }
        final double[] channelIndex = new double[channels.length];
        for (int c = 0; c < channels.length; c++) {
            channelIndex[c] = c;
        }

        Plot.plot(time, channels[0]);
        Plot.image(z, time, channelIndex, "Time [s]", "Channel", -1, 1, true);
    }
}
