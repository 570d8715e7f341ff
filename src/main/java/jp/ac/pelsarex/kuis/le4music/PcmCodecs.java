/*
 * Converts between per-channel double sample arrays, nominally in [-1.0, +1.0], and the
 * interleaved byte buffers described by a javax.sound.sampled AudioFormat. Every public method
 * first picks a Codec with getCodec from the format's encoding, sample size and endianness, then
 * sizes or validates buffers and hands off to a private loop. The loop calls the codec's encode or
 * decode once per sample at a byte offset of (frame*channels + channel)*bytes. Codecs are
 * stateless shared constants, so no call order is required, and unsupported formats or mismatched
 * shapes end in IllegalArgumentException.
 */
package jp.ac.pelsarex.kuis.le4music;

import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

/**
 * PCMデータ（{@code double}の配列）とオーディオフォーマットに従ったバイト配列との相互変換を行う．
 * <p>
 * PCM以外のフォーマット指定には対応しない．
 *
 */
public final class PcmCodecs {
    /**
     * {@code [-1.0, +1.0]}の範囲のPCMデータを指定されたオーディオフォーマットの{@code byte[]}にエンコードする．
     * @param format オーディオフォーマット，PCMデータのエンコーディング（ビット深度，エンディアン）を指定する
     * @param src PCMデータ
     * @return エンコード後のデータ
     */
    public static final byte[] encode(AudioFormat format, double[][] src) {
        // getting format
        final Codec codec = getCodec(format);
        // getCodec has already run, so an unsupported format is reported before any channel-count
        // mismatch between the format and src.
        final int channels = getChannels(format, src);
        // All channel arrays must have the same length, which becomes the frame count used to size
        // dst.
        final int sampleFrames = getSampleFrames(src);

        // converting data
        final byte[] dst = new byte[channels * sampleFrames * codec.bytes()];
        // dst holds exactly channels*sampleFrames*bytes bytes, e.g. stereo 16-bit with 100 frames
        // gives 2*100*2 = 400, which the interleaving loop fills completely.
        encode(codec, src, dst, channels, sampleFrames);
        return dst;
    }

    /**
     * モノラルの{@code [-1.0, +1.0]}の範囲のPCMデータを指定されたオーディオフォーマットの{@code byte[]}にエンコードする．
     * @param format オーディオフォーマット，PCMデータのエンコーディング（ビット深度，エンディアン）を指定する
     * @param src モノラルのPCMデータ
     * @return エンコード後のデータ
     */
    public static final byte[] encodeMonaural(AudioFormat format, double[] src) {
        final Codec codec = getCodec(format);
        // The codec lookup comes first, so an unsupported encoding throws before this one-channel
        // check does.
        if (format.getChannels() != 1) { throw new IllegalArgumentException(); }
        final int sampleFrames = src.length;
        // One channel means no interleaving: sample i occupies bytes i*bytes through i*bytes +
        // bytes - 1.
        final byte[] dst = new byte[sampleFrames * codec.bytes()];
        encodeMonaural(codec, src, dst, sampleFrames);
        return dst;
    }

    /**
     * バイト配列をPCMデータ形式の配列にデコードする．
     * @param format オーディオフォーマット，PCMデータのエンコーディング（ビット深度，エンディアン）を指定する
     * @param src PCMデータを含むデータ
     * @return チャンネルごとのデコード後のPCMデータを含む配列
     */
    public static final double[][] decode(AudioFormat format, byte[] src) {
        final Codec codec = getCodec(format);
        final int channels = format.getChannels();
        // Integer division drops a trailing partial frame, e.g. 1001 bytes of stereo 16-bit gives
        // 1001/4 = 250 frames and the last byte is never read.
        final int sampleFrames = src.length / (channels * codec.bytes());
        final double[][] dst = new double[channels][sampleFrames];

        // Each channel gets its own array, so the interleaved input comes back split by channel.
        decode(codec, src, dst, channels, sampleFrames);
        return dst;
    }

    /**
     * バイト配列をモノラルのPCMデータ形式の配列にデコードする．
     * @param format オーディオフォーマット，PCMデータのエンコーディング（ビット深度，エンディアン）を指定する
     * @param src PCMデータを含むデータ
     * @param srcPos 変換元データの開始位置
     * @param dst PCMデータを格納する変数
     * @param dstPos PCMデータを格納する変数の格納開始位置
     * @param sampleFrames サンプル数
     */
    public static final void decodeMonaural(AudioFormat format, byte[] src, int srcPos, double[] dst, int dstPos, int sampleFrames) {
        final int channels = format.getChannels();
        // Mono is required because the loop below reads consecutive samples with no channel
        // stride.
        if (channels != 1){ throw new IllegalArgumentException(
            "channels must be 1: format.getChannels() = " + format.getChannels()); }
        final Codec codec = getCodec(format);
        // srcPos counts bytes and dstPos counts samples; exactly sampleFrames*bytes bytes are read
        // from srcPos, and only the array accesses themselves bound the ranges.
        decodeMonaural(codec, src, srcPos, dst, dstPos, sampleFrames);
    }

    /**
     * バイト配列をモノラルのPCMデータ形式の配列にデコードする．
     * @param format オーディオフォーマット，PCMデータのエンコーディング（ビット深度，エンディアン）を指定する
     * @param src PCMデータを含むデータ
     * @return デコード後のPCMデータを含む配列
     */
    public static final double[] decodeMonaural(AudioFormat format, byte[] src) {
        final int channels = format.getChannels();
        if (channels != 1){ throw new IllegalArgumentException(
            "channels must be 1: format.getChannels() = " + format.getChannels()); }
        final Codec codec = getCodec(format);
        // channels is 1 here, so this is src.length/bytes, e.g. 10 bytes of 24-bit data gives 3
        // samples and one byte left over.
        final int sampleFrames = src.length / (channels * codec.bytes());
        final double[] dst = new double[sampleFrames];

        decodeMonaural(codec, src, dst, sampleFrames);
        return dst;
    }

    /**
     * 音声データのエンコード
     * @param src PCMデータ
     * @param dst エンコード後のデータ
     * @param channels チャンネル数
     * @param sampleFrames サンプルフレーム数
     */
    private static final void encode(Codec codec, double[][] src, byte[] dst, int channels, int sampleFrames) {
        for (int i = 0; i < sampleFrames; i++) {
            for (int j = 0; j < channels; j++) {
                // Frame i, channel j sits at (i*channels + j)*bytes; for stereo 16-bit, frame 3
                // channel 1 starts at (3*2 + 1)*2 = 14.
                codec.encode(src[j][i], dst, (i*channels + j)*codec.bytes());
            }
        }
    }

    /**
     * 音声データのデコード
     * @param src デコード前のデータ
     * @param dst デコード後のPCMデータ
     * @param channels チャンネル数
     * @param sampleFrames サンプルフレーム数
     */
    private static final void decode(Codec codec, byte[] src, double[][] dst, int channels, int sampleFrames) {
        for (int i = 0; i < sampleFrames; i++) {
            for (int j = 0; j < channels; j++) {
                // Same interleaved offset as in encode, read back into the channel's own array.
                dst[j][i] = codec.decode(src, (i*channels + j)*codec.bytes());
            }
        }
    }

    /**
     * 音声データのエンコード（モノラル）
     * @param src PCMデータ
     * @param dst エンコード後のデータ
     * @param sampleFrames サンプルフレーム数
     */
    private static final void encodeMonaural(Codec codec, double[] src, int srcOffset,
                                             byte[] dst, int dstOffset, int sampleFrames) {
        for (int i = 0; i < sampleFrames; i++) {
            // srcOffset is a sample index while dstOffset is a byte index, so the destination
            // advances by bytes per sample.
            codec.encode(src[srcOffset + i], dst, dstOffset + i*codec.bytes());
        }
    }


    /**
     * Whole-array form: both offsets are zero and dst must already hold sampleFrames*bytes bytes.
     */
    private static final void encodeMonaural(Codec codec, double[] src, byte[] dst, int sampleFrames) {
        encodeMonaural(codec, src, 0, dst, 0, sampleFrames);
    }


    /**
     * 音声データのデコード
     * @param src デコード前のデータ
     * @param srcOffset 変換元データの開始位置
     * @param dst デコード後のPCMデータ
     * @param dstOffset 変換後データの格納開始位置
     * @param sampleFrames サンプルフレーム数
     */
    private static final void decodeMonaural(Codec codec, byte[] src, int srcOffset,
                                             double[] dst, int dstOffset, int sampleFrames) {
        for (int i = 0; i < sampleFrames; i++) {
            // srcOffset is a byte index and dstOffset a sample index, the reverse of
            // encodeMonaural.
            dst[dstOffset + i] = codec.decode(src, srcOffset + i*codec.bytes());
        }
    }

    /**
     * Whole-array form starting at offset zero in both arrays.
     */
    private static final void decodeMonaural(Codec codec, byte[] src, double[] dst, int sampleFrames) {
        decodeMonaural(codec, src, 0, dst, 0, sampleFrames);
    }

    private static final int getChannels(AudioFormat format, double[][] src) {
        final int channels1 = format.getChannels();
        final int channels2 = src.length;

        // The format's channel count and the number of arrays in src must agree, because the
        // interleave stride comes from the format.
        if (channels1 != channels2) { throw new IllegalArgumentException(
            String.format("number of channels do not match: format.getChannels() = %d, src.length = %d", channels1, channels2)); }

        return channels1;
    }

    private static final int getSampleFrames(double[][] src) {
        // The first channel's length serves as the reference every other channel is checked
        // against.
        final int sampleFrames = src[0].length;

        // On mismatch the message lists every channel's length, e.g. [100, 99].
        if (!Arrays.stream(src).allMatch(s -> s.length == sampleFrames)) { throw new IllegalArgumentException(
            "sample frames for each channel do not match: "
                + Arrays.toString(Arrays.stream(src).mapToInt(s -> s.length).toArray())); }

        return sampleFrames;
    }

    /**
     * Each scale is the largest positive value of the signed integer width, so 1.0 maps to that
     * value and -1.0 to its negation; the most negative code is never produced from in-range
     * input.
     */
    private static final double scaleInt8Bit = Byte.MAX_VALUE;
    private static final double scaleInt16Bit = Short.MAX_VALUE;
    /**
     * (1<<23) - 1 = 8388607, the largest positive 24-bit signed value.
     */
    private static final double scaleInt24Bit = (1<<(24 - 1)) - 1;
    private static final double scaleInt32Bit = Integer.MAX_VALUE;

    /**
     * Each mask is -1 shifted left by width-1, e.g. 8-bit gives -128 (0xFFFFFF80); XOR with it
     * flips the sign bit of the width and the bits above it, turning two's complement into offset
     * binary.
     */
    private static final int maskIntUnsigned8Bit = -1<<(8 - 1);
    private static final int maskIntUnsigned16Bit = -1<<(16 - 1);
    private static final int maskIntUnsigned24Bit = -1<<(24 - 1);
    /**
     * -1<<31 is Integer.MIN_VALUE, so XOR with it flips only bit 31.
     */
    private static final int maskIntUnsigned32Bit = -1<<(32 - 1);

    /**
     * One stateless instance per sample layout; all positions passed to encode and decode are byte
     * offsets into the array.
     */
    private static interface Codec {
        /**
         * サンプル当たりのバイト数を返す．
         * @return サンプル当たり8の倍数ビットのバイト数
         */
        int bytes();

        /**
         * 1 サンプルのPCMデータをエンコード（encode）する．
         * @param src PCMデータ（{@code [-1.0, +1.0]}の範囲に正規化されていなくてはいけない）
         * @param dst エンコード後のデータ
         * @param dstPos 変換後データの格納開始位置
         */
        void encode(double src, byte[] dst, int dstPos);

        /**
         * 1 サンプルのPCMデータをデコードする．
         * @param src デコード前のデータ
         * @param srcPos 変換元データの開始位置
         * @return デコード後のPCMデータ（{@code [-1.0, +1.0]}の範囲に正規化される）
         */
        double decode(byte[] src, int srcPos);
    }

    /**
     * オーディオフォーマットからPCMデータとバイト配列のCodecを取得する．
     * @param format オーディオフォーマット
     * @return Codec
     * @throws IllegalArgumentException 引数formatが不正または未サポートの場合
     */
    private static final Codec getCodec(AudioFormat format) {
        final AudioFormat.Encoding encoding = format.getEncoding();

        // Only PCM_SIGNED, PCM_UNSIGNED and PCM_FLOAT are matched; any other encoding skips every
        // branch and reaches the throw at the end.
        if (encoding.equals(AudioFormat.Encoding.PCM_SIGNED)) {
            // There is no default case, so a sample size other than 8, 16, 24 or 32 breaks out of
            // the switch and falls through to the throw.
            switch (format.getSampleSizeInBits()) {

                // A single byte has no byte order, so isBigEndian is not consulted for 8-bit.
                case(8): return integer8BitSigned;

                case(16):
                    if (format.isBigEndian()) { return integer16BitSignedBigEndian; }
                    else { return integer16BitSignedLittleEndian; }

                case(24):
                    if (format.isBigEndian()) { return integer24BitSignedBigEndian; }
                    else { return integer24BitSignedLittleEndian; }

                case(32):
                    if (format.isBigEndian()) { return integer32BitSignedBigEndian; }
                    else { return integer32BitSignedLittleEndian; }

            }

        } else if (encoding.equals(AudioFormat.Encoding.PCM_UNSIGNED)) {
            switch (format.getSampleSizeInBits()) {

                case(8): return integer8BitUnsigned;

                case(16):
                    if (format.isBigEndian()) { return integer16BitUnsignedBigEndian; }
                    else { return integer16BitUnsignedLittleEndian; }

                case(24):
                    if (format.isBigEndian()) { return integer24BitUnsignedBigEndian; }
                    else { return integer24BitUnsignedLittleEndian; }

                case(32):
                    if (format.isBigEndian()) { return integer32BitUnsignedBigEndian; }
                    else { return integer32BitUnsignedLittleEndian; }

            }

        } else if (encoding.equals(AudioFormat.Encoding.PCM_FLOAT)) {
            // Floating-point samples are accepted only at 32 or 64 bits.
            switch (format.getSampleSizeInBits()) {

                case(32):
                    if (format.isBigEndian()) { return float32BitBigEndian; }
                    else { return float32BitLittleEndian; }

                case(64):
                    if (format.isBigEndian()) { return float64BitBigEndian; }
                    else { return float64BitLittleEndian; }

            }
        }

        // Reached for every combination of encoding, size and endianness not returned above.
        throw new IllegalArgumentException("Unsupported audio format: " + format.toString());
    }

    private static final Codec integer8BitSigned =  new Codec() {
        @Override
        public final int bytes() { return 1; }
        @Override
        public final void encode(double src, byte[] dst, int dstPos) {
            // The cast truncates toward zero, so 1.0 gives 127, 0.5 gives 63 and -1.0 gives -127.
            final int buf = (int)(src*scaleInt8Bit);
            dst[dstPos + 0] = (byte)(buf >> (8*0) & 0xFF);
        }
        @Override
        public final double decode(byte[] src, int srcPos) {
            // The byte is sign-extended to int, so a stored -128 decodes to -128/127, about
            // -1.0079, just outside [-1, 1].
            return (src[srcPos + 0] << (8*0))/scaleInt8Bit;
        }
    };

    private static final Codec integer16BitSignedBigEndian =  new Codec() {
        @Override
        public final int bytes() { return 2; }
        @Override
        public final void encode(double src, byte[] dst, int dstPos) {
            // Out-of-range input wraps instead of clipping: 1.5 gives 49150 (0xBFFE), whose low 16
            // bits decode as -16386, about -0.5.
            final int buf = (int)(src*scaleInt16Bit);
            // Big-endian: the high byte is written first.
            dst[dstPos + 0] = (byte)(buf >> (8*1) & 0xFF);
            dst[dstPos + 1] = (byte)(buf >> (8*0) & 0xFF);
        }
        @Override
        public final double decode(byte[] src, int srcPos) {
            // The high byte is left unmasked so its sign extends through the int; the low byte is
            // masked with 0xFF so it adds only its 8 bits.
            return ((src[srcPos + 0] << (8*1)) |
                    ((src[srcPos + 1] & 0xFF) << (8*0)))/scaleInt16Bit;
        }
    };

    private static final Codec integer16BitSignedLittleEndian =  new Codec() {
        @Override
        public final int bytes() { return 2; }
        @Override
        public final void encode(double src, byte[] dst, int dstPos) {
            final int buf = (int)(src*scaleInt16Bit);
            dst[dstPos + 0] = (byte)(buf >> (8*0) & 0xFF);
            dst[dstPos + 1] = (byte)(buf >> (8*1) & 0xFF);
        }
        @Override
        public final double decode(byte[] src, int srcPos) {
            // Little-endian: the signed high byte is the second one, so the first byte is the one
            // masked.
            return (((src[srcPos + 0] & 0xFF) << (8*0)) |
                    (src[srcPos + 1] << (8*1)))/scaleInt16Bit;
        }
    };

    private static final Codec integer24BitSignedBigEndian =  new Codec() {
        @Override
        public final int bytes() { return 3; }
        @Override
        public final void encode(double src, byte[] dst, int dstPos) {
            // The 24-bit value sits in the low three bytes of buf, and only those three are
            // written, most significant first.
            final int buf = (int)(src*scaleInt24Bit);
            dst[dstPos + 0] = (byte)(buf >> (8*2) & 0xFF);
            dst[dstPos + 1] = (byte)(buf >> (8*1) & 0xFF);
            dst[dstPos + 2] = (byte)(buf >> (8*0) & 0xFF);
        }
        @Override
        public final double decode(byte[] src, int srcPos) {
            // Shifting the signed top byte left by 16 fills bits 24 to 31 with its sign, e.g. FF
            // FF FF gives -1 and decodes to -1/8388607.
            return ((src[srcPos + 0] << (8*2)) |
                    ((src[srcPos + 1] & 0xFF) << (8*1)) |
                    ((src[srcPos + 2] & 0xFF) << (8*0)))/scaleInt24Bit;
        }
    };

    private static final Codec integer24BitSignedLittleEndian =  new Codec() {
        @Override
        public final int bytes() { return 3; }
        @Override
        public final void encode(double src, byte[] dst, int dstPos) {
            final int buf = (int)(src*scaleInt24Bit);
            dst[dstPos + 0] = (byte)(buf >> (8*0) & 0xFF);
            dst[dstPos + 1] = (byte)(buf >> (8*1) & 0xFF);
            dst[dstPos + 2] = (byte)(buf >> (8*2) & 0xFF);
        }
        @Override
        public final double decode(byte[] src, int srcPos) {
            return (((src[srcPos + 0] & 0xFF) << (8*0)) |
                    ((src[srcPos + 1] & 0xFF) << (8*1)) |
                    (src[srcPos + 2] << (8*2)))/scaleInt24Bit;
        }
    };

    private static final Codec integer32BitSignedBigEndian =  new Codec() {
        @Override
        public final int bytes() { return 4; }
        @Override
        public final void encode(double src, byte[] dst, int dstPos) {
            // 1.0*Integer.MAX_VALUE is exact in a double, so 1.0 encodes to 2147483647; larger
            // products saturate at the int range when cast.
            final int buf = (int)(src*scaleInt32Bit);
            dst[dstPos + 0] = (byte)(buf >> (8*3) & 0xFF);
            dst[dstPos + 1] = (byte)(buf >> (8*2) & 0xFF);
            dst[dstPos + 2] = (byte)(buf >> (8*1) & 0xFF);
            dst[dstPos + 3] = (byte)(buf >> (8*0) & 0xFF);
        }
        @Override
        public final double decode(byte[] src, int srcPos) {
            // The top byte shifted by 24 lands its sign directly in bit 31, so no masking or sign
            // extension is needed for it.
            return ((src[srcPos + 0] << (8*3)) |
                    ((src[srcPos + 1] & 0xFF) << (8*2)) |
                    ((src[srcPos + 2] & 0xFF) << (8*1)) |
                    ((src[srcPos + 3] & 0xFF) << (8*0)))/scaleInt32Bit;
        }
    };

    private static final Codec integer32BitSignedLittleEndian =  new Codec() {
        @Override
        public final int bytes() { return 4; }
        @Override
        public final void encode(double src, byte[] dst, int dstPos) {
            final int buf = (int)(src*scaleInt32Bit);
            dst[dstPos + 0] = (byte)(buf >> (8*0) & 0xFF);
            dst[dstPos + 1] = (byte)(buf >> (8*1) & 0xFF);
            dst[dstPos + 2] = (byte)(buf >> (8*2) & 0xFF);
            dst[dstPos + 3] = (byte)(buf >> (8*3) & 0xFF);
        }
        @Override
        public final double decode(byte[] src, int srcPos) {
            return (((src[srcPos + 0] & 0xFF) << (8*0)) |
                    ((src[srcPos + 1] & 0xFF) << (8*1)) |
                    ((src[srcPos + 2] & 0xFF) << (8*2)) |
                    (src[srcPos + 3] << (8*3)))/scaleInt32Bit;
        }
    };

    private static final Codec integer8BitUnsigned =  new Codec() {
        @Override
        public final int bytes() { return 1; }
        @Override
        public final void encode(double src, byte[] dst, int dstPos) {
            // The XOR adds 128 modulo 256: 0 becomes 0x80 (128), -127 becomes 0x01 and 127 becomes
            // 0xFF (255).
            final int buf = (int)(src*scaleInt8Bit) ^ maskIntUnsigned8Bit;
            dst[dstPos + 0] = (byte)(buf >> (8*0) & 0xFF);
        }
        @Override
        public final double decode(byte[] src, int srcPos) {
            // The masked byte is 0 to 255, and adding the mask subtracts 128, e.g. 255 gives 127
            // and decodes to 1.0.
            return (((src[srcPos + 0] & 0xFF) << (8*0)) + maskIntUnsigned8Bit)/scaleInt8Bit;
        }
    };

    private static final Codec integer16BitUnsignedBigEndian =  new Codec() {
        @Override
        public final int bytes() { return 2; }
        @Override
        public final void encode(double src, byte[] dst, int dstPos) {
            // For 0.5: 16383 (0x3FFF) XOR 0xFFFF8000 has low 16 bits 0xBFFF = 49151, i.e. 16383 +
            // 32768.
            final int buf = (int)(src*scaleInt16Bit) ^ maskIntUnsigned16Bit;
            dst[dstPos + 0] = (byte)(buf >> (8*1) & 0xFF);
            dst[dstPos + 1] = (byte)(buf >> (8*0) & 0xFF);
        }
        @Override
        public final double decode(byte[] src, int srcPos) {
            // Both bytes are masked because the assembled value is unsigned (0 to 65535); adding
            // the mask (-32768) restores the signed value, e.g. 49151 gives 16383, about 0.49998.
            return ((((src[srcPos + 0] & 0xFF) << (8*1)) |
                    ((src[srcPos + 1] & 0xFF) << (8*0))) + maskIntUnsigned16Bit)/scaleInt16Bit;
        }
    };

    private static final Codec integer16BitUnsignedLittleEndian =  new Codec() {
        @Override
        public final int bytes() { return 2; }
        @Override
        public final void encode(double src, byte[] dst, int dstPos) {
            final int buf = (int)(src*scaleInt16Bit) ^ maskIntUnsigned16Bit;
            dst[dstPos + 0] = (byte)(buf >> (8*0) & 0xFF);
            dst[dstPos + 1] = (byte)(buf >> (8*1) & 0xFF);
        }
        @Override
        public final double decode(byte[] src, int srcPos) {
            return ((((src[srcPos + 0] & 0xFF) << (8*0)) |
                    ((src[srcPos + 1] & 0xFF) << (8*1))) + maskIntUnsigned16Bit)/scaleInt16Bit;
        }
    };

    private static final Codec integer24BitUnsignedBigEndian =  new Codec() {
        @Override
        public final int bytes() { return 3; }
        @Override
        public final void encode(double src, byte[] dst, int dstPos) {
            // XOR with -8388608 offsets the 24-bit value by 2^23, so 0 is stored as 0x800000.
            final int buf = (int)(src*scaleInt24Bit) ^ maskIntUnsigned24Bit;
            dst[dstPos + 0] = (byte)(buf >> (8*2) & 0xFF);
            dst[dstPos + 1] = (byte)(buf >> (8*1) & 0xFF);
            dst[dstPos + 2] = (byte)(buf >> (8*0) & 0xFF);
        }
        @Override
        public final double decode(byte[] src, int srcPos) {
            // The unsigned 24-bit value (0 to 16777215) minus 8388608 gives the signed sample,
            // e.g. 0x000000 gives -8388608, about -1.0000001.
            return ((((src[srcPos + 0] & 0xFF) << (8*2)) |
                    ((src[srcPos + 1] & 0xFF) << (8*1)) |
                    ((src[srcPos + 2] & 0xFF) << (8*0))) + maskIntUnsigned24Bit)/scaleInt24Bit;
        }
    };

    private static final Codec integer24BitUnsignedLittleEndian =  new Codec() {
        @Override
        public final int bytes() { return 3; }
        @Override
        public final void encode(double src, byte[] dst, int dstPos) {
            final int buf = (int)(src*scaleInt24Bit) ^ maskIntUnsigned24Bit;
            dst[dstPos + 0] = (byte)(buf >> (8*0) & 0xFF);
            dst[dstPos + 1] = (byte)(buf >> (8*1) & 0xFF);
            dst[dstPos + 2] = (byte)(buf >> (8*2) & 0xFF);
        }
        @Override
        public final double decode(byte[] src, int srcPos) {
            return ((((src[srcPos + 0] & 0xFF) << (8*0)) |
                    ((src[srcPos + 1] & 0xFF) << (8*1)) |
                    ((src[srcPos + 2] & 0xFF) << (8*2))) + maskIntUnsigned24Bit)/scaleInt24Bit;
        }
    };

    private static final Codec integer32BitUnsignedBigEndian =  new Codec() {
        @Override
        public final int bytes() { return 4; }
        @Override
        public final void encode(double src, byte[] dst, int dstPos) {
            // With the 32-bit mask the XOR flips only the top bit, so 0 is stored as 0x80000000.
            final int buf = (int)(src*scaleInt32Bit) ^ maskIntUnsigned32Bit;
            dst[dstPos + 0] = (byte)(buf >> (8*3) & 0xFF);
            dst[dstPos + 1] = (byte)(buf >> (8*2) & 0xFF);
            dst[dstPos + 2] = (byte)(buf >> (8*1) & 0xFF);
            dst[dstPos + 3] = (byte)(buf >> (8*0) & 0xFF);
        }
        @Override
        public final double decode(byte[] src, int srcPos) {
            // The four bytes already fill all 32 bits, so flipping bit 31 with XOR does the offset
            // removal, e.g. 0xFFFFFFFF gives 0x7FFFFFFF and decodes to 1.0.
            return ((((src[srcPos + 0] & 0xFF) << (8*3)) |
                    ((src[srcPos + 1] & 0xFF) << (8*2)) |
                    ((src[srcPos + 2] & 0xFF) << (8*1)) |
                    ((src[srcPos + 3] & 0xFF) << (8*0))) ^ maskIntUnsigned32Bit)/scaleInt32Bit;
        }
    };

    private static final Codec integer32BitUnsignedLittleEndian =  new Codec() {
        @Override
        public final int bytes() { return 4; }
        @Override
        public final void encode(double src, byte[] dst, int dstPos) {
            // Same offset as the big-endian 32-bit codec; only the byte order differs, least
            // significant byte first.
            final int buf = (int)(src*scaleInt32Bit) ^ maskIntUnsigned32Bit;
            dst[dstPos + 0] = (byte)(buf >> (8*0) & 0xFF);
            dst[dstPos + 1] = (byte)(buf >> (8*1) & 0xFF);
            dst[dstPos + 2] = (byte)(buf >> (8*2) & 0xFF);
            dst[dstPos + 3] = (byte)(buf >> (8*3) & 0xFF);
        }
        @Override
        public final double decode(byte[] src, int srcPos) {
            // Bit 31 comes from the last byte here, and flipping it restores the two's-complement
            // sample.
            return ((((src[srcPos + 0] & 0xFF) << (8*0)) |
                    ((src[srcPos + 1] & 0xFF) << (8*1)) |
                    ((src[srcPos + 2] & 0xFF) << (8*2)) |
                    ((src[srcPos + 3] & 0xFF) << (8*3))) ^ maskIntUnsigned32Bit)/scaleInt32Bit;
        }
    };

    private static final Codec float32BitBigEndian =  new Codec() {
        @Override
        public final int bytes() { return 4; }
        @Override
        public final void encode(double src, byte[] dst, int dstPos) {
            // No scaling is applied: the sample is narrowed to float, losing precision past its
            // 24-bit mantissa, and its IEEE 754 bits are written with the most significant byte
            // first.
            final int buf = Float.floatToIntBits((float) src);
            dst[dstPos + 0] = (byte)(buf >> (8*3) & 0xFF);
            dst[dstPos + 1] = (byte)(buf >> (8*2) & 0xFF);
            dst[dstPos + 2] = (byte)(buf >> (8*1) & 0xFF);
            dst[dstPos + 3] = (byte)(buf >> (8*0) & 0xFF);
        }
        @Override
        public final double decode(byte[] src, int srcPos) {
            // The float is returned as stored, with no clamping, so values outside [-1, 1] or NaN
            // in the data pass straight through.
            return Float.intBitsToFloat(
                     ((src[srcPos + 0] & 0xFF) << (8*3)) |
                    ((src[srcPos + 1] & 0xFF) << (8*2)) |
                    ((src[srcPos + 2] & 0xFF) << (8*1)) |
                    ((src[srcPos + 3] & 0xFF) << (8*0)));
        }
    };

    private static final Codec float32BitLittleEndian =  new Codec() {
        @Override
        public final int bytes() { return 4; }
        @Override
        public final void encode(double src, byte[] dst, int dstPos) {
            // Same float bits as the big-endian codec, written least significant byte first.
            final int buf = Float.floatToIntBits((float) src);
            dst[dstPos + 0] = (byte)(buf >> (8*0) & 0xFF);
            dst[dstPos + 1] = (byte)(buf >> (8*1) & 0xFF);
            dst[dstPos + 2] = (byte)(buf >> (8*2) & 0xFF);
            dst[dstPos + 3] = (byte)(buf >> (8*3) & 0xFF);
        }
        @Override
        public final double decode(byte[] src, int srcPos) {
            // Reassembles the bit pattern from the first byte upward, then reinterprets it as a
            // float with no scaling.
            return Float.intBitsToFloat(
                    ((src[srcPos + 0] & 0xFF) << (8*0)) |
                            ((src[srcPos + 1] & 0xFF) << (8*1)) |
                            ((src[srcPos + 2] & 0xFF) << (8*2)) |
                            ((src[srcPos + 3] & 0xFF) << (8*3)));
        }
    };

    private static final Codec float64BitBigEndian =  new Codec() {
        @Override
        public final int bytes() { return 8; }
        @Override
        public final void encode(double src, byte[] dst, int dstPos) {
            // The 64 bits are split into two int halves so each can be written four bytes at a
            // time; buf >> 32 keeps the upper half.
            final long buf   = Double.doubleToLongBits(src);
            final int  bufLo = (int) buf;
            final int  bufHi = (int) (buf >> 32);
            dst[dstPos + 0] = (byte)(bufHi >> (8*3) & 0xFF);
            dst[dstPos + 1] = (byte)(bufHi >> (8*2) & 0xFF);
            dst[dstPos + 2] = (byte)(bufHi >> (8*1) & 0xFF);
            dst[dstPos + 3] = (byte)(bufHi >> (8*0) & 0xFF);

            dst[dstPos + 4] = (byte)(bufLo >> (8*3) & 0xFF);
            dst[dstPos + 5] = (byte)(bufLo >> (8*2) & 0xFF);
            dst[dstPos + 6] = (byte)(bufLo >> (8*1) & 0xFF);
            dst[dstPos + 7] = (byte)(bufLo >> (8*0) & 0xFF);
        }
        @Override
        public final double decode(byte[] src, int srcPos) {
            // Big-endian: the first four bytes carry the upper 32 bits.
            final int bufHi =  ((src[srcPos + 0] & 0xFF) << (8*3)) |
                               ((src[srcPos + 1] & 0xFF) << (8*2)) |
                               ((src[srcPos + 2] & 0xFF) << (8*1)) |
                               ((src[srcPos + 3] & 0xFF) << (8*0));
            final int bufLo =  ((src[srcPos + 4] & 0xFF) << (8*3)) |
                               ((src[srcPos + 5] & 0xFF) << (8*2)) |
                               ((src[srcPos + 6] & 0xFF) << (8*1)) |
                               ((src[srcPos + 7] & 0xFF) << (8*0));
            // bufLo is masked to 32 bits before widening, otherwise a set bit 31 (e.g. 0x80000000)
            // would sign-extend to 0xFFFFFFFF80000000 and overwrite the upper half.
            final long buf = (bufLo & 0xFFFFFFFFL) | ((long) bufHi << 32);

            return Double.longBitsToDouble(buf);
        }
    };

    private static final Codec float64BitLittleEndian =  new Codec() {
        @Override
        public final int bytes() { return 8; }
        @Override
        public final void encode(double src, byte[] dst, int dstPos) {
            // Same split as the big-endian codec, but the low half is written first, least
            // significant byte first.
            final long buf = Double.doubleToLongBits(src);
            final int  bufLo = (int) buf;
            final int  bufHi = (int) (buf >> 32);
            dst[dstPos + 0] = (byte)(bufLo >> (8*0) & 0xFF);
            dst[dstPos + 1] = (byte)(bufLo >> (8*1) & 0xFF);
            dst[dstPos + 2] = (byte)(bufLo >> (8*2) & 0xFF);
            dst[dstPos + 3] = (byte)(bufLo >> (8*3) & 0xFF);

            dst[dstPos + 4] = (byte)(bufHi >> (8*0) & 0xFF);
            dst[dstPos + 5] = (byte)(bufHi >> (8*1) & 0xFF);
            dst[dstPos + 6] = (byte)(bufHi >> (8*2) & 0xFF);
            dst[dstPos + 7] = (byte)(bufHi >> (8*3) & 0xFF);
        }
        @Override
        public final double decode(byte[] src, int srcPos) {
            final int bufLo =  ((src[srcPos + 0] & 0xFF) << (8*0)) |
                               ((src[srcPos + 1] & 0xFF) << (8*1)) |
                               ((src[srcPos + 2] & 0xFF) << (8*2)) |
                               ((src[srcPos + 3] & 0xFF) << (8*3));
            final int bufHi =  ((src[srcPos + 4] & 0xFF) << (8*0)) |
                               ((src[srcPos + 5] & 0xFF) << (8*1)) |
                               ((src[srcPos + 6] & 0xFF) << (8*2)) |
                               ((src[srcPos + 7] & 0xFF) << (8*3));
            // As in the big-endian codec, masking bufLo keeps its sign bit from leaking into the
            // upper 32 bits before reinterpreting as a double.
            final long buf = (bufLo & 0xFFFFFFFFL) | ((long) bufHi << 32);

            return Double.longBitsToDouble(buf);
        }
    };
}
