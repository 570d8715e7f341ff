/*
 * Checks PcmCodecs on every PCM layout it handles. Stereo samples must encode and decode back
 * within one quantisation step, and one known sample checks byte order and sign. A monaural decode
 * must land between offsets, and wrong channel counts, ragged input and unsupported encodings or
 * sizes must throw IllegalArgumentException.
 */
package jp.ac.pelsarex.kuis.le4music;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioFormat.Encoding;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class PcmCodecsTest {
    /**
     * Builds 20 stereo formats over both byte orders: signed and unsigned integers of 8, 16, 24
     * and 32 bits, and floats of 32 and 64 bits. The frame size bits / 4 is two channels of bits /
     * 8 bytes each, so 16 bits gives 4 bytes a frame.
     */
    static List<AudioFormat> formats() {
        final List<AudioFormat> formats = new ArrayList<>();
        for (final boolean bigEndian : new boolean[] { false, true }) {
            for (final int bits : new int[] { 8, 16, 24, 32 }) {
                formats.add(new AudioFormat(Encoding.PCM_SIGNED, 8000, bits, 2, bits / 4, 8000, bigEndian));
                formats.add(new AudioFormat(Encoding.PCM_UNSIGNED, 8000, bits, 2, bits / 4, 8000, bigEndian));
            }
            for (final int bits : new int[] { 32, 64 }) {
                formats.add(new AudioFormat(Encoding.PCM_FLOAT, 8000, bits, 2, bits / 4, 8000, bigEndian));
            }
        }
        return formats;
    }

    @ParameterizedTest
    @MethodSource("formats")
    void roundTripsInterleavedStereo(final AudioFormat format) {
        // Both channels hold the full-scale ends -1 and 1 as well as zero, so an error in scaling
        // or clipping at either end shows.
        final double[][] src = { { -1.0, -0.5, 0.0, 0.25, 1.0 }, { 1.0, 0.75, 0.0, -0.3, -1.0 } };
        final int bits = format.getSampleSizeInBits();
        final boolean floating = format.getEncoding().equals(Encoding.PCM_FLOAT);
        // The tolerance is one integer quantisation step, 1 / 32767 at 16 bits and 1 / 127 at 8
        // bits; floats get a fixed small margin instead.
        final double step = floating ? 1e-7 : 1.0 / ((1L << (bits - 1)) - 1);
        final byte[] bytes = PcmCodecs.encode(format, src);
        // Interleaved output is channels times frames times bytes per sample, for example 2 × 5 ×
        // 2 = 20 bytes at 16 bits.
        assertEquals(src.length * src[0].length * bits / 8, bytes.length);
        final double[][] dst = PcmCodecs.decode(format, bytes);
        assertArrayEquals(src[0], dst[0], step);
        assertArrayEquals(src[1], dst[1], step);

        // 0.5 has the most significant byte 0x3F in two's complement and IEEE 754, 0xBF offset
        // binary; it comes first in big endian and last in little endian.
        final AudioFormat mono = new AudioFormat(format.getEncoding(), 8000, bits, 1, bits / 8, 8000, format.isBigEndian());
        final byte[] half = PcmCodecs.encodeMonaural(mono, new double[] { 0.5 });
        final boolean unsigned = format.getEncoding().equals(Encoding.PCM_UNSIGNED);
        assertEquals(unsigned ? (byte) 0xBF : (byte) 0x3F, half[format.isBigEndian() ? 0 : half.length - 1]);
        assertEquals(0.5, PcmCodecs.decodeMonaural(mono, half)[0], step);
    }

    @Test
    void decodesMonauralBetweenOffsets() {
        final AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        final byte[] src = PcmCodecs.encodeMonaural(format, new double[] { 0.1, 0.2, 0.3, 0.4 });
        final double[] dst = new double[4];
        // The source offset 2 counts bytes, which is one 16-bit sample, so decoding starts at 0.2.
        // Two samples go into dst from index 1, and the untouched ends stay 0.
        PcmCodecs.decodeMonaural(format, src, 2, dst, 1, 2);
        assertArrayEquals(new double[] { 0.0, 0.2, 0.3, 0.0 }, dst, 1.0 / Short.MAX_VALUE);
    }

    @Test
    void refusesMismatchedChannelsLengthsAndUnsupportedFormats() {
        final AudioFormat stereo = new AudioFormat(8000, 16, 2, true, false);
        // The calls pass one channel array for a two-channel format, then make monaural calls on a
        // stereo format, then pass channels of unequal length.
        assertThrows(IllegalArgumentException.class, () -> PcmCodecs.encode(stereo, new double[][] { { 0.0 } }));
        assertThrows(IllegalArgumentException.class, () -> PcmCodecs.encodeMonaural(stereo, new double[] { 0.0 }));
        assertThrows(IllegalArgumentException.class, () -> PcmCodecs.decodeMonaural(stereo, new byte[4]));
        assertThrows(IllegalArgumentException.class, () -> PcmCodecs.encode(stereo, new double[][] { { 0.0, 0.1 }, { 0.0 } }));
        // Neither mu-law nor a 12-bit sample size is accepted.
        final AudioFormat ulaw = new AudioFormat(Encoding.ULAW, 8000, 8, 1, 1, 8000, false);
        final AudioFormat twelveBits = new AudioFormat(8000, 12, 1, true, false);
        assertThrows(IllegalArgumentException.class, () -> PcmCodecs.decode(ulaw, new byte[1]));
        assertThrows(IllegalArgumentException.class, () -> PcmCodecs.encodeMonaural(twelveBits, new double[1]));
    }
}
