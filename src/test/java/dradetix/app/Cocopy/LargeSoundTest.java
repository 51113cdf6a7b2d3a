/*
 * Builds a WAV of FRAMES 16-bit mono samples in target/large.wav, writing it a megabyte at a time,
 * then loads that one file three times through the Load dialog. The first load has room for a
 * direct buffer. The second runs while the first buffer is still held, and the third runs after
 * the header's channel count is patched to two. After each load, assertPlaysAndLoops trims by
 * dragging and compares the bytes written to the AudioTrack with the file's own bytes. The helpers
 * for dragging, fields, ticks and listening come from RecActivityTest, and those for the dialog
 * come from LoadTest.
 */
package dradetix.app.Cocopy;

import static dradetix.app.Cocopy.RecActivityTest.drag;
import static dradetix.app.Cocopy.RecActivityTest.field;
import static dradetix.app.Cocopy.RecActivityTest.launcher;
import static dradetix.app.Cocopy.RecActivityTest.listen;
import static dradetix.app.Cocopy.RecActivityTest.tick;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A sound larger than the heap, as on a phone with a small heap: this test runs in its own JVM
 * (surefire execution large-sound, -Xmx400m -XX:MaxDirectMemorySize=800m), so WaveLoad takes its
 * SwMem branch and playback streams the sound from a direct buffer, the mapped file or the file.
 */
@RunWith(RobolectricTestRunner.class)
public class LargeSoundTest {
    /** About 500 MB of mono frames; with the trims below, the trimmed part ends 4 bytes into a block, mono and stereo. */
    static final int FRAMES = 320 * 819203;

    /** Loads the file through the Load dialog, walking from its folder up to / and down to the file. */
    static void load(RecActivity activity, File file) throws InterruptedException {
        activity.findViewById(R.id.Load).performClick();
        // Stepping up until ".." is gone puts the dialog at the root, whatever folder it opened
        // in.
        while (LoadTest.names().contains("..")) {
            LoadTest.tap("..");
        }
        // Iterating an absolute Path gives its names without the root, so /a/b/large.wav taps "a",
        // then "b", then "large.wav".
        for (Path name : file.toPath()) {
            LoadTest.tap(name.toString());
        }
        Start.waitLoad();
    }

    /** With Loop on, Play writes the trimmed part from the trim start and then the trim start again. */
    static void assertPlaysAndLoops(RecActivity activity, RandomAccessFile file) throws Exception {
        // A drag at y 10 moves the trim start, and a drag at y 110 moves the trim end, as in
        // RecActivityTest's gesture test.
        drag(activity, 5, 10, 105, 10);
        drag(activity, 315, 110, 96, 110);
        // Bytes per frame are 2 per channel, so 2 for mono and 4 for stereo.
        int block = 2 * (int) field(activity, "ch");
        int[] trim = field(activity, "TrimX");
        // 44 skips the header. For example, trim start 10 in mono gives byte 64, and a part of
        // 1000 frames gives 2000 bytes.
        int start = 44 + trim[0] * block, part = (trim[1] - trim[0]) * block;
        // The expected bytes are the trimmed part followed by its first 8192 bytes again, which is
        // what a loop writes once it passes the trim end.
        byte[] expected = new byte[part + 8192];
        file.seek(start);
        file.readFully(expected, 0, part);
        file.seek(start);
        file.readFully(expected, part, 8192);

        ByteArrayOutputStream played = listen();
        activity.findViewById(R.id.Play).performClick();
        AudioTrack track = field(activity, "audioTrack");
        // Clearing the stream after the click makes the output begin with what the ticks write.
        played.reset();
        // Each tick makes playback write more. Extra bytes past the expected length are cut off by
        // copyOf below.
        while (played.size() < expected.length) {
            tick(track);
        }
        byte[] out = played.toByteArray();
        assertArrayEquals(expected, Arrays.copyOf(out, expected.length));
        activity.findViewById(R.id.Stop).performClick();
    }

    @Test
    public void aWavLargerThanTheHeapLoadsPlaysAndLoopsMonoAndStereoWithOrWithoutRoomForADirectBuffer() throws Exception {
        File wav = new File("target/large.wav").getAbsoluteFile();
        // Opening with "rw" and cutting the length to 0 replaces any file left by an earlier run.
        try (RandomAccessFile file = new RandomAccessFile(wav, "rw")) {
            file.setLength(0);
            FileChannel channel = file.getChannel();
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            // Canonical PCM header: the RIFF size is 36 plus the data size, the fmt chunk is 16
            // bytes, format 1, 1 channel, 44100 Hz, byte rate 88200 = 44100 × 2, block align 2, 16
            // bits, and the data size is 2 × FRAMES = 524289920 bytes.
            header.put("RIFF".getBytes()).putInt(36 + 2 * FRAMES).put("WAVEfmt ".getBytes()).putInt(16)
                    .putShort((short) 1).putShort((short) 1).putInt(44100).putInt(88200)
                    .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * FRAMES);
            header.flip();
            channel.write(header);
            // Only this 1 MiB buffer is on the heap. It is flushed whenever it fills and once more
            // at the last frame, so the final partial chunk is written too.
            ByteBuffer samples = ByteBuffer.allocate(1 << 20).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < FRAMES; i++) {
                // The value depends on the frame index, so bytes taken from a wrong offset won't
                // match the expected ones.
                samples.putShort((short) (i * 7 + (i >>> 13)));
                if (!samples.hasRemaining() || i == FRAMES - 1) {
                    samples.flip();
                    channel.write(samples);
                    samples.clear();
                }
            }

            RecActivity activity = launcher();
            // trymode turns looping on, which assertPlaysAndLoops relies on.
            activity.findViewById(R.id.trymode).performClick();
            load(activity, wav);
            assertEquals("(" + wav + ")", activity.getTitle());
            assertPlaysAndLoops(activity, file);

            // while the first load's buffer is held, there is no room for another
            ByteBuffer held = field(activity, "Bbuffer");
            load(activity, wav);
            assertNull(field(activity, "Bbuffer"));
            assertPlaysAndLoops(activity, file);
            // The capacity shows that the held buffer is the whole file, header included.
            assertEquals(44 + 2 * FRAMES, held.capacity());

            // Offset 22 is the channel count. Writing the single byte 2 into that little-endian
            // field makes the same data read as stereo, at half as many frames.
            file.seek(22);
            file.write(2);
            load(activity, wav);
            assertEquals(2, (int) field(activity, "ch"));
            assertPlaysAndLoops(activity, file);
        }
    }
}
