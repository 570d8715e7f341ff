/*
 * Tests WavWriter both as a program and as a writer. The program's output.wav must hold ten sine
 * channels. Each kind of append must leave a readable file whose header sizes match its length at
 * every step, and non-PCM encodings are refused.
 */
package jp.ac.pelsarex.kuis.le4music;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class WavWriterTest {
    @TempDir
    Path dir;

    /**
     * The RIFF size is the file length less 8, the data size the file length less the 44 header
     * bytes.
     */
    private static void assertSizes(final File file) throws IOException {
        // RIFF fields are little-endian; the RIFF size sits at byte 4 and the data size at byte 40
        // of the 44-byte header.
        final ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(bytes.limit() - 8, bytes.getInt(4));
        assertEquals(bytes.limit() - 44, bytes.getInt(40));
    }

    @Test
    void programWritesTenSinesToOutputWav() throws Exception {
        // With no arguments the program writes output.wav into the working folder that
        // Programs.run sets.
        Programs.run(dir, WavWriter.class);
        final File file = dir.resolve("output.wav").toFile();
        assertSizes(file);
        try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
            final AudioFormat format = in.getFormat();
            assertEquals(10, format.getChannels());
            assertEquals(16000, format.getSampleRate());
            assertEquals(16, format.getSampleSizeInBits());
            // The 5000 frames are five appends of 1000 each, as the i % 1000 below assumes.
            assertEquals(5000, in.getFrameLength());
            final double[][] waveform = PcmCodecs.decode(format, in.readAllBytes());
            for (int c = 0; c < 10; c++) {
                // Channel c holds a 10 · (c + 1) Hz sine at 16 kHz, checked within one 16-bit
                // step.
                for (int i = 0; i < 5000; i++) {
                    // each of the five appends starts the sine anew
                    assertEquals(Math.sin(2 * Math.PI * (i % 1000) * 10 * (c + 1) / 16000), waveform[c][i], 1.0 / Short.MAX_VALUE);
                }
            }
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void appendsReadBackAfterEachAppend(final boolean floating) throws Exception {
        // Runs once with 32-bit float samples and once with 16-bit signed integer samples, both
        // monaural and little-endian.
        final AudioFormat format = floating ? new AudioFormat(AudioFormat.Encoding.PCM_FLOAT, 8000, 32, 1, 4, 8000, false)
                : new AudioFormat(8000, 16, 1, true, false);
        final File file = dir.resolve("append.wav").toFile();
        final double[] samples = { 0.5, -0.25, 1.0, -1.0, 0.125, 0.0 };
        try (WavWriter writer = WavWriter.newWavWriter(file, format)) {
            // The sizes are checked right after opening and again after each append, so the header
            // must stay valid while the writer is still open.
            assertSizes(file);
            // Each of the three append forms adds two samples: first a channel array, then a
            // monaural array, then a byte range.
            writer.append(new double[][] { { samples[0], samples[1] } });
            assertSizes(file);
            writer.append(new double[] { samples[2], samples[3] });
            assertSizes(file);
            // The 0.9 samples pad both ends. Offset one frame and length two frames, counted in
            // bytes, are 2 and 4 at 16 bits, so only 0.125 and 0.0 are appended.
            final byte[] bytes = PcmCodecs.encodeMonaural(format, new double[] { 0.9, samples[4], samples[5], 0.9 });
            final int bytesPerSample = format.getFrameSize();
            writer.append(bytes, bytesPerSample, 2 * bytesPerSample);
            assertSizes(file);
        }
        try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
            // The file read back must match the written format, hold 6 frames, and decode to the
            // six samples in order.
            assertTrue(format.matches(in.getFormat()), in.getFormat().toString());
            assertEquals(samples.length, in.getFrameLength());
            assertArrayEquals(samples, PcmCodecs.decodeMonaural(in.getFormat(), in.readAllBytes()), 1.0 / Short.MAX_VALUE);
        }
    }

    @Test
    void refusesAnEncodingOtherThanPcm() {
        final AudioFormat ulaw = new AudioFormat(AudioFormat.Encoding.ULAW, 8000, 8, 1, 1, 8000, false);
        // A mu-law format is rejected as soon as the writer is created.
        assertThrows(UnsupportedAudioFileException.class, () -> WavWriter.newWavWriter(dir.resolve("ulaw.wav").toFile(), ulaw));
    }
}
