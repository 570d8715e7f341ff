/*
 * Writes a RIFF/WAVE file piece by piece through a seekable byte channel. The factory methods
 * delete any old file and open a fresh one. The constructor builds the RIFF header, fmt and data
 * chunk buffers and writes them at once, so a new file already holds a 44-byte header with an
 * empty data chunk. Each append writes samples at the end of the file, adds the bytes actually
 * written to the data chunk's size, then rewrites all three headers at offset 0, so the sizes stay
 * correct after every call. Close only closes the channel.
 */
package jp.ac.pelsarex.kuis.le4music;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.stream.IntStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioFormat.Encoding;
import javax.sound.sampled.UnsupportedAudioFileException;

public final class WavWriter implements Closeable {

    private final SeekableByteChannel channel;
    private final AudioFormat format;

    private final HeaderChunk headerChunk;
    private final FormatChunk formatChunk;
    private final DataChunk dataChunk;

    private WavWriter(final SeekableByteChannel channel, final AudioFormat format)
            throws IOException, UnsupportedAudioFileException {
        this.channel = channel;
        this.format = format;

        this.headerChunk = new HeaderChunk();
        this.formatChunk = new FormatChunk();
        this.dataChunk = new DataChunk();

        // Writing the headers here means a writer that is never appended to still leaves a
        // well-formed WAV file whose data size is 0.
        write();
    }

    public final static WavWriter newWavWriter(final File file, final AudioFormat format)
            throws IOException, UnsupportedAudioFileException {
        final var path = file.toPath();
        // Deleting first matters because the channel is opened with WRITE and CREATE but not
        // TRUNCATE_EXISTING. Without it, an older, longer file would keep its tail, and
        // channel.size() would send appends past it.
        Files.deleteIfExists(path);
        final var channel = Files.newByteChannel(path, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
        try {
            return new WavWriter(channel, format);
        } catch (IOException | UnsupportedAudioFileException | RuntimeException e) {
            // The channel is closed again when no writer is made on it.
            channel.close();
            throw e;
        }
    }

    public final static WavWriter newWavWriter(final File file, final double samplesPerSecond,
            final int channels) throws IOException, UnsupportedAudioFileException {
        // 16-bit signed little-endian PCM; e.g. 16000 Hz with 10 channels gives a frame size of 20
        // bytes.
        final var format = new AudioFormat((float) samplesPerSecond, 16, channels, true, false);
        return newWavWriter(file, format);
    }

    public final static WavWriter newWavWriter(final File file, final double samplesPerSecond)
            throws IOException, UnsupportedAudioFileException {
        // A single channel, i.e. monaural.
        return newWavWriter(file, samplesPerSecond, 1);
    }

    public final void append(final double[][] waveform) throws IOException, UnsupportedAudioFileException {
        final var buffer = PcmCodecs.encode(format, waveform);
        // channel.write returns the number of bytes written, so the data size tracks what actually
        // reached the file. The previous write() left the channel positioned at the end.
        dataChunk.bodySize += channel.write(ByteBuffer.wrap(buffer));
        write();
    }

    public final void append(final double[] waveform) throws IOException, UnsupportedAudioFileException {
        final var buffer = PcmCodecs.encodeMonaural(format, waveform);
        dataChunk.bodySize += channel.write(ByteBuffer.wrap(buffer));
        write();
    }
    
    public final void append(final byte[] buffer, final int offset, final int length) throws IOException {
        final var bb = ByteBuffer.wrap(buffer);
        // Only buffer[offset, offset + length) is sent; an offset beyond the array or a negative
        // length makes ByteBuffer throw IllegalArgumentException before anything is written.
        bb.position(offset).limit(offset + length);
        dataChunk.bodySize += channel.write(bb);
        write();
    }
    
    // Rewrites all headers at the start of the file, then returns to the end
    private final void write() throws IOException {
        // Position 0 is needed because each chunk writes at the channel's current position, in the
        // order header, fmt, data, which lays them out back to back at offsets 0, 12 and 36.
        channel.position(0);
        headerChunk.write();
        formatChunk.write();
        dataChunk.write();
        channel.position(channel.size());
    }

    @Override
    public final void close() throws IOException {
        channel.close();
    }

    private interface Chunk {

        public abstract void write() throws IOException;

        /**
         * Bytes the chunk takes in the file; for the data chunk this includes its payload, which
         * is how HeaderChunk derives the RIFF size.
         */
        public abstract int size();
    }

    private final static byte[] RIFF_ID = new byte[] { 'R', 'I', 'F', 'F' };
    private final static byte[] WAVE_ID = new byte[] { 'W', 'A', 'V', 'E' };
    private final class HeaderChunk implements Chunk {

        // RIFF_ID(4) RIFF_SIZE(4) WAVE_ID(4)
        private final ByteBuffer body = ByteBuffer.allocate(bodySize);
        private static final int bodySize = 4 + 4 + 4;

        private HeaderChunk() {
            // Bytes 4 to 7 stay zero here and are filled with RIFF_SIZE on every write.
            body.order(ByteOrder.LITTLE_ENDIAN);

            body.position(0);
            body.put(RIFF_ID);

            body.position(8);
            body.put(WAVE_ID);

            body.rewind();
        }

        @Override
        public final void write() throws IOException {
            // The whole file length less the 8 bytes of RIFF_ID and RIFF_SIZE; e.g. 1000 data
            // bytes gives 12 + 24 + 8 + 1000 - 8 = 1036.
            final var RIFF_SIZE = size() + formatChunk.size() + dataChunk.size() - 8;
            // An absolute putInt leaves the buffer position at 0, so the channel write below still
            // sends all 12 bytes.
            body.putInt(4, RIFF_SIZE);

            channel.write(body);

            // The channel write moved the position to the limit, so rewinding lets the next write
            // send the whole buffer again; the other chunks do the same.
            body.rewind();
        }

        @Override
        public final int size() {
            return bodySize;
        }
    }

    private static final short LINEAR_PCM = 0x0001;
    private static final short IEEE_FLOAT = 0x0003;
    private static final byte[] FMT_CHUNK_ID = new byte[] { 'f', 'm', 't', ' ' };

    /**
     * Maps an audio encoding to the WAVE format tag.
     */
    private static final short wFormatTag(final Encoding encoding) throws UnsupportedAudioFileException {
        // Signed and unsigned PCM share tag 1 and float gets tag 3. Any other encoding throws,
        // which aborts the constructor and makes the factory close the channel.
        if (encoding.equals(Encoding.PCM_SIGNED))
            return LINEAR_PCM;
        if (encoding.equals(Encoding.PCM_UNSIGNED))
            return LINEAR_PCM;
        if (encoding.equals(Encoding.PCM_FLOAT))
            return IEEE_FLOAT;
        final var message = String.format("encoding %s is not supported", encoding.toString());
        throw new UnsupportedAudioFileException(message);
    }

    private final class FormatChunk implements Chunk {

        // FMT_CHUNK_ID(4) FMT_CHUNKSIZE(4)
        // wFormatTag(2) nChannels(2)
        // nSamplesPerSecond(4)
        // nAvgBytesPerSecond(4)
        // nBlockAlign(2) nBitsPerSample(2)
        private final ByteBuffer body = ByteBuffer.allocate(bodySize);
        private static final int bodySize = 4 + 4 + 2 + 2 + 4 + 4 + 2 + 2;

        private FormatChunk() throws UnsupportedAudioFileException {
            body.order(ByteOrder.LITTLE_ENDIAN);

            body.put(FMT_CHUNK_ID);

            // 16 is the byte count of the fields after FMT_CHUNKSIZE, from wFormatTag through
            // nBitsPerSample.
            final var FMT_CHUNKSIZE = 16; // TODO Don't assume uncompressed format
            body.putInt(4, FMT_CHUNKSIZE);

            final var wFormatTag = wFormatTag(format.getEncoding());
            body.putShort(8, wFormatTag);

            final var nChannels = (short) format.getChannels();
            body.putShort(10, nChannels);

            // The cast drops any fraction of the rate, e.g. 22050.5 becomes 22050.
            final var nSamplesPerSecond = (int) format.getSampleRate();
            body.putInt(12, nSamplesPerSecond);

            // Rate times frame size; for 16000 Hz, 16-bit, 10 channels that is 16000 × 20 =
            // 320000.
            final var nAvgBytesPerSecond = (int) (format.getSampleRate() * format.getFrameSize());
            body.putInt(16, nAvgBytesPerSecond);

            // Bytes in one frame, one sample of every channel; 20 in the example above.
            final var nBlockAlign = (short) format.getFrameSize();
            body.putShort(20, nBlockAlign);

            final var nBitsPerSample = (short) format.getSampleSizeInBits();
            body.putShort(22, nBitsPerSample);

            body.rewind();
        }

        @Override
        public final void write() throws IOException {
            channel.write(body);

            body.rewind();
        }

        @Override
        public final int size() {
            return bodySize;
        }
    }

    private final static byte[] DATA_CHUNK_ID = new byte[] { 'd', 'a', 't', 'a' };

    private final class DataChunk implements Chunk {

        // DATA_CHUNK_ID(4) DATA_CHUNKSIZE(4) Values(PCM)
        private final ByteBuffer header;
        private final static int headerSize = 4 + 4;
        /**
         * Counts only payload bytes; each append raises it before write() stores it as
         * DATA_CHUNKSIZE.
         */
        private int bodySize = 0;

        private DataChunk() {
            header = ByteBuffer.allocate(headerSize);
            header.order(ByteOrder.LITTLE_ENDIAN);
            header.put(DATA_CHUNK_ID);

            header.rewind();
        }

        @Override
        public final void write() throws IOException {

            header.putInt(4, bodySize);
            channel.write(header);
            header.rewind();

            // Leaves the channel at the end of the file, where the next append writes its samples.
            channel.position(channel.size());
        }

        @Override
        public final int size() {
            return headerSize + bodySize;
        }
    }
    
    public final static void main(final String[] args)
            throws IOException, UnsupportedAudioFileException {

        final var file = new File("output.wav");

        final double samplesPerSecond = 16000.0;
        final int channels = 10;
        final int length = 1000;

        // Channel c carries a sine of 10 × (c + 1) Hz, so the ten channels run from 10 Hz to 100
        // Hz, each 1000 samples long.
        final double[][] waveform = IntStream.range(0, channels).mapToObj(channel -> {
            final var f = 10.0 * (channel + 1);
            return IntStream.range(0, length)
                    .mapToDouble(time -> Math.sin(2 * Math.PI * time * f / samplesPerSecond)).toArray();
        }).toArray(n -> new double[n][]);

        final var writer = WavWriter.newWavWriter(file, samplesPerSecond, channels);
        // Five appends of the same block give 5000 frames per channel, and each one rewrites the
        // headers.
        writer.append(waveform);
        writer.append(waveform);
        writer.append(waveform);
        writer.append(waveform);
        writer.append(waveform);
        writer.close();
    }
}
