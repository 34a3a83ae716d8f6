/*
 * Reads a whole sound file into memory and splits it into frames. A WAV file is read by walking
 * its RIFF chunks to the fmt and data chunks and cutting the samples into 1024-sample blocks. An
 * MP3 file is read by scanning, after any ID3v2 tag, for valid layer III frame headers. Each frame
 * is kept in the frames list as an offset, a byte length and a gain, which the getters, the
 * frame/second conversions and writeFile all read. create finishes parsing before returning and
 * rejects a file with no frames, and writing copies a frame range straight from the loaded bytes,
 * with a fresh header for WAV only.
 */
package com.welvirel.tl.ss.music.songCutter.Ringdroid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * A WAV (16-bit PCM) or MP3 file seen as a run of frames, each with a loudness for the waveform.
 * A range of frames is written out without re-encoding: the PCM bytes under a new WAV header, or
 * the MP3 frames as they are.
 */
public class SoundFile {
    /**
     * Samples per WAV frame; with 16-bit stereo (4-byte blocks) a frame covers 4096 bytes, about
     * 23 ms at 44100 Hz.
     */
    private static final int WAV_SAMPLES_PER_FRAME = 1024;
    /**
     * Indexed by the 4-bit bitrate field of an MPEG-1 layer III header, in kbit/s; index 0 and 15
     * are rejected before the lookup.
     */
    private static final int[] MPEG1_BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    /**
     * The same index for MPEG-2 and MPEG-2.5 layer III headers.
     */
    private static final int[] MPEG2_BITRATES = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    /**
     * MPEG-1 sample rates by the 2-bit rate field; mp3FrameLength halves them for MPEG-2 and
     * quarters them for MPEG-2.5.
     */
    private static final int[] MPEG1_RATES = {44100, 48000, 32000};

    private final byte[] data;
    private final boolean wav;
    /**
     * sampleRate, channels and samplesPerFrame come from the fmt chunk for WAV, and for MP3 from
     * the last header that passed mp3FrameLength's checks during the scan.
     */
    private int sampleRate;
    private int channels;
    private int samplesPerFrame;
    /** Per frame: its first byte, its byte length and its loudness. */
    private final ArrayList<int[]> frames = new ArrayList<>();

    private SoundFile(byte[] data, boolean wav) {
        this.data = data;
        this.wav = wav;
    }

    public static SoundFile create(String path) throws IOException {
        byte[] data;
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            // The whole file is held in memory, and its length is cast to int, so the file must
            // fit in an int-sized array.
            data = new byte[(int) file.length()];
            file.readFully(data);
        }
        // A WAV needs the RIFF tag at byte 0 and WAVE at byte 8; any other file is parsed as MP3.
        boolean wav = data.length > 12 && new String(data, 0, 4, "US-ASCII").equals("RIFF")
                && new String(data, 8, 4, "US-ASCII").equals("WAVE");
        SoundFile soundFile = new SoundFile(data, wav);
        if (wav) {
            soundFile.readWav();
        } else {
            soundFile.readMp3();
        }
        // Also reached when a WAV has no data chunk after its fmt chunk, or when the MP3 scan
        // finds no whole frame.
        if (soundFile.frames.isEmpty()) {
            throw new IOException("No sound frames in " + path);
        }
        return soundFile;
    }

    private void readWav() throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Chunks start after the 12-byte RIFF header; each is a 4-byte id, a 4-byte little-endian
        // size, then the body.
        int position = 12;
        int blockAlign = 0;
        while (position + 8 <= data.length) {
            String id = new String(data, position, 4, "US-ASCII");
            int size = buffer.getInt(position + 4);
            int body = position + 8;
            if (id.equals("fmt ")) {
                // Format tag 1 is PCM and offset 14 holds bits per sample; anything but 16-bit PCM
                // stops the read.
                if (buffer.getShort(body) != 1 || buffer.getShort(body + 14) != 16) {
                    throw new IOException("Only 16-bit PCM WAV files can be cut");
                }
                channels = buffer.getShort(body + 2);
                sampleRate = buffer.getInt(body + 4);
                blockAlign = buffer.getShort(body + 12);
            } else if (id.equals("data") && blockAlign > 0) {
                // Reached for a data chunk only once fmt has set blockAlign; a data chunk seen
                // before fmt is skipped like any other chunk.
                samplesPerFrame = WAV_SAMPLES_PER_FRAME;
                // The chunk end is clamped to the file, so a size larger than the file reads only
                // the bytes that are there.
                int end = Math.min(data.length, body + size);
                int frameBytes = samplesPerFrame * blockAlign;
                for (int start = body; start < end; start += frameBytes) {
                    // The last frame may be shorter; e.g. 10000 bytes at 4096 bytes per frame
                    // gives frames of 4096, 4096 and 1808 bytes.
                    int length = Math.min(frameBytes, end - start);
                    int peak = 0;
                    // The gain is the largest absolute value of the first 16-bit sample in each
                    // block, which is the first channel only; i + 1 keeps the two-byte read inside
                    // the frame.
                    for (int i = start; i + 1 < start + length; i += blockAlign) {
                        peak = Math.max(peak, Math.abs((int) buffer.getShort(i)));
                    }
                    frames.add(new int[]{start, length, peak});
                }
                // Only the first data chunk after fmt is used.
                return;
            }
            // RIFF pads odd-sized chunks with one byte, so the next chunk starts after that byte.
            position = body + size + (size & 1);
        }
    }

    private void readMp3() {
        int position = 0;
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            // The ID3v2 size is four 7-bit bytes (a syncsafe integer) and excludes the 10-byte tag
            // header, so the scan starts just past the tag.
            position = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
        }
        while (position + 4 <= data.length) {
            int length = mp3FrameLength(position);
            // With no valid header here, or a frame running past the end, the scan moves one byte
            // on and keeps looking for sync.
            if (length <= 0 || position + length > data.length) {
                position++;
                continue;
            }
            // MP3 frames take their byte length as gain, so their waveform follows each frame's
            // bitrate.
            frames.add(new int[]{position, length, length});
            position += length;
        }
    }

    /** The byte length of the MPEG audio layer III frame whose header starts at position, or 0. */
    private int mp3FrameLength(int position) {
        int b1 = data[position + 1] & 0xff, b2 = data[position + 2] & 0xff;
        // Needs the 11 sync bits set and layer bits 01, which mean layer III.
        if ((data[position] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0 || ((b1 >> 1) & 3) != 1) {
            return 0;
        }
        int version = (b1 >> 3) & 3;
        int bitrateIndex = b2 >> 4, rateIndex = (b2 >> 2) & 3, padding = (b2 >> 1) & 1;
        // Version 1 is reserved, and bitrate 0 (free format), bitrate 15 and rate 3 are invalid,
        // so such headers are not taken as frames.
        if (version == 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
            return 0;
        }
        boolean mpeg1 = version == 3;
        int rate = MPEG1_RATES[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
        int bitrate = (mpeg1 ? MPEG1_BITRATES : MPEG2_BITRATES)[bitrateIndex] * 1000;
        sampleRate = rate;
        // Channel mode 3 is mono; every other mode counts as two channels.
        channels = ((data[position + 3] & 0xff) >> 6) == 3 ? 1 : 2;
        samplesPerFrame = mpeg1 ? 1152 : 576;
        // The frame size is samples/8 × bitrate / rate plus padding: MPEG-1 at 128 kbit/s and
        // 44100 Hz gives 144 × 128000 / 44100 = 417 bytes, or 418 with padding.
        return (mpeg1 ? 144 : 72) * bitrate / rate + padding;
    }

    public int getNumFrames() {
        return frames.size();
    }

    public int[] getFrameGains() {
        int[] gains = new int[frames.size()];
        for (int i = 0; i < gains.length; i++) {
            gains[i] = frames.get(i)[2];
        }
        return gains;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    public String getExtension() {
        return wav ? ".wav" : ".mp3";
    }

    public String getMimeType() {
        return wav ? "audio/wav" : "audio/mpeg";
    }

    public double framesToSeconds(int frameCount) {
        // E.g. 100 WAV frames at 44100 Hz: 100 × 1024 / 44100 ≈ 2.32 s.
        return (double) frameCount * samplesPerFrame / sampleRate;
    }

    public int secondsToFrames(double seconds) {
        // Rounds to the nearest frame: 2.32 s at 44100 Hz with 1024 samples per frame is 99.9,
        // giving 100.
        return (int) (seconds * sampleRate / samplesPerFrame + 0.5);
    }

    /** Writes frames [startFrame, startFrame + numFrames) to outputFile. */
    public void writeFile(File outputFile, int startFrame, int numFrames) throws IOException {
        // The range is cut at the last frame; a start at or past the end writes no frames, so a
        // WAV then gets only a header.
        int end = Math.min(frames.size(), startFrame + numFrames);
        // The byte total is summed first because the WAV header must hold the data size before any
        // samples are written.
        int bytes = 0;
        for (int i = startFrame; i < end; i++) {
            bytes += frames.get(i)[1];
        }
        try (OutputStream out = new FileOutputStream(outputFile)) {
            if (wav) {
                out.write(wavHeader(sampleRate, channels, bytes));
            }
            // MP3 output is the frames alone; the ID3 tag and any bytes skipped between frames are
            // not copied.
            for (int i = startFrame; i < end; i++) {
                out.write(data, frames.get(i)[0], frames.get(i)[1]);
            }
        }
    }

    /** The 44-byte header of a 16-bit PCM WAV file holding dataBytes bytes of samples. */
    public static byte[] wavHeader(int sampleRate, int channels, int dataBytes) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: the 36 remaining header bytes
        // plus the samples.
        header.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels);
        // Byte rate and block align assume 2 bytes per sample: 44100 Hz stereo gives 176400 bytes
        // per second and 4-byte blocks.
        header.putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        header.put("data".getBytes()).putInt(dataBytes);
        return header.array();
    }
}
