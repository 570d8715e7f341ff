/*
 * Tests Player both as a program and as an object. The program must print the RMS level and exit
 * by itself. A player must play a short file to its end, close, and report that file's last frame,
 * and 8-bit files are refused.
 */
package jp.ac.pelsarex.kuis.le4music;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Plays through the sound stand-in, so PulseAudio must be running.
 */
class PlayerTest {
    @TempDir
    Path dir;

    /**
     * Writes a monaural 8 kHz little-endian WAV named after its bit depth, signed above 8 bits and
     * unsigned at 8. Closing the writer in the try block finishes the file before it is returned.
     */
    private File wav(final int bits, final double[] samples) throws Exception {
        final File file = dir.resolve(bits + ".wav").toFile();
        try (WavWriter writer = WavWriter.newWavWriter(file, new AudioFormat(8000, bits, 1, bits > 8, false))) {
            writer.append(samples);
        }
        return file;
    }

    @Test
    void programPrintsTheRmsWhilePlayingAndExits() throws Exception {
        // An amplitude of 0.1 gives an RMS of 0.1 / √2 ≈ 0.0707, which is 20 log10(0.0707) ≈ -23.0
        // dB, the value the output must contain.
        final double[] samples = new double[8000]; // 1 s
        for (int i = 0; i < samples.length; i++) {
            samples[i] = 0.1 * Math.sin(2 * Math.PI * 440 * i / 8000);
        }
        final String output = Programs.run(dir, Player.class, wav(16, samples).getPath());
        assertTrue(output.contains("RMS -23.0"), output);
        // Help must also exit with 0, as Programs.run asserts, and must print the usage line
        // first.
        assertTrue(Programs.run(dir, Player.class, "-h").startsWith("usage: Player [OPTION]... WAVFILE"));
    }

    /** 0.001 s asks for a line buffer smaller than the one the mixer gives. */
    @ParameterizedTest
    @ValueSource(doubles = { 0.05, 0.001 })
    void playsTheWholeFileAndKeepsItsLastFrame(final double bufferDuration) throws Exception {
        final double[] samples = new double[4000]; // 0.5 s
        for (int i = 0; i < samples.length; i++) {
            samples[i] = 0.5 * Math.sin(i * 0.01);
        }
        final Player player = Player.newPlayer(wav(16, samples), bufferDuration, 0.1, null);
        player.start();
        // Polls every 20 ms until the player closes at the end of the file. It gives up after 10
        // s, so a player that never closes fails the test instead of blocking it.
        final long end = System.currentTimeMillis() + 10000;
        while (player.isOpen() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(player.isOpen());
        assertEquals(samples.length, player.position());
        // The latest frame must be the last getFrameSize samples of the file, within one 16-bit
        // step.
        final double[] expected = Arrays.copyOfRange(samples, samples.length - player.getFrameSize(), samples.length);
        assertArrayEquals(expected, player.latestFrame(), 1.0 / Short.MAX_VALUE);
        // The first call reports the pending update and the second finds it already consumed.
        assertTrue(player.isUpdated());
        assertFalse(player.isUpdated());
    }

    @Test
    void refusesA8BitFile() throws Exception {
        // The helper writes 8-bit files unsigned, and newPlayer must reject them.
        final File file = wav(8, new double[800]);
        assertThrows(UnsupportedAudioFileException.class, () -> Player.newPlayer(file));
    }
}
