/*
 * Runs smbPitchShift directly on PCM taken from the test WAVs and measures each result's tone with
 * RecActivityTest.frequency, counting only from frame 2048 on. Each mono run is preceded by
 * smbPitchShiftinit. The two stereo channels share one init and write into one output array, one
 * channel per call.
 */
package dradetix.app.Cocopy;

import static dradetix.app.Cocopy.RecActivityTest.audio;
import static dradetix.app.Cocopy.RecActivityTest.frequency;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PitchShiftTest {
    @Test
    public void ratioShiftsEachChannelsToneAndSpeedShortensIt() throws Exception {
        RecActivity activity = RecActivityTest.launcher();
        byte[] tone = Files.readAllBytes(new File(audio("tone.wav")).toPath());
        // Keeps 8192 mono frames right after the 44-byte header.
        tone = Arrays.copyOfRange(tone, 44, 44 + 2 * 8192);
        byte[] out = new byte[tone.length];
        activity.smbPitchShiftinit(1024, 44100, 1, 3);
        activity.smbPitchShift(1.0, 8192, tone, out, 0, 0, 1.0);
        assertEquals(440, frequency(out, 1, 0, 2048, 8192, 44100), 5);
        activity.smbPitchShiftinit(1024, 44100, 1, 3);
        activity.smbPitchShift(2.0, 8192, tone, out, 0, 0, 1.0);
        // A ratio of 2.0 doubles the 440 Hz tone to 880 Hz.
        assertEquals(880, frequency(out, 1, 0, 2048, 8192, 44100), 10);

        // Filling the output with 0x55 first shows which bytes the shift writes.
        Arrays.fill(out, (byte) 0x55);
        activity.smbPitchShiftinit(1024, 44100, 1, 3);
        activity.smbPitchShift(1.0, 8192, tone, out, 0, 0, 2.0);
        // At speed 2.0, 8192 input frames fill only 4096 output frames. Frame 4095 is rewritten,
        // and frame 4096 keeps the fill.
        assertNotEquals(0x5555, out[2 * 4095] << 8 | out[2 * 4095 + 1]);
        assertEquals(0x55, out[2 * 4096]);

        byte[] stereo = Files.readAllBytes(new File(audio("stereo.wav")).toPath());
        out = new byte[stereo.length];
        activity.smbPitchShiftinit(1024, 22050, 2, 3);
        activity.smbPitchShift(1.0, 5000, stereo, out, 23, 0, 1.0);
        // The second call processes channel 1 into the same array without touching channel 0, so
        // each channel keeps its own tone.
        activity.smbPitchShift(1.0, 5000, stereo, out, 23, 1, 1.0);
        assertEquals(440, frequency(out, 2, 0, 2048, 5000, 22050), 10);
        assertEquals(880, frequency(out, 2, 1, 2048, 5000, 22050), 10);
    }
}
