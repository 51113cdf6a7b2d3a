/*
 * Holds the shared test helpers and the main tests of RecActivity. Those tests cover launch
 * defaults, recording from a fake AudioRecord source, trim, play-position, scroll and pinch
 * gestures on the surface, looped and unlooped playback, speed and pitch, and saving the trimmed
 * part as a WAV. Playback and recording advance only when tick posts a device's notification and
 * runs the main looper. Output is captured by an AudioTrack listener that listen installs. Private
 * state is read by name through field.
 */
package dradetix.app.Cocopy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class RecActivityTest {
    /**
     * The folder that Save writes into, as the save and settings tests show.
     */
    static final String WAVS = "/sdcard/dradetix.app.Cocopy/wavs/";

    static String audio(String name) {
        // Absolute, so the path works both as a File and inside a file Uri.
        return new File("target/test-classes/audio/" + name).getAbsolutePath();
    }

    static RecActivity launcher() {
        return Start.launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("dradetix.app.Cocopy")).get();
    }

    /** Opens RecActivity as another app hands it a file, and waits for the load. */
    static RecActivity view(String path) throws InterruptedException {
        RecActivity activity = Start.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path)))).get();
        Start.waitLoad();
        return activity;
    }

    static <T> T field(Object object, String name) {
        // T is inferred from where the result goes, so a mismatched type fails there with a
        // ClassCastException.
        return ReflectionHelpers.getField(object, name);
    }

    /** The periodic position notification that the device's AudioTrack or AudioRecord posts. */
    static void tick(Object device) {
        // Calls the device class's static postEventFromNative with a weak reference to the device.
        // The event code is chosen by whether the device is an AudioTrack or an AudioRecord.
        ReflectionHelpers.callStaticMethod(device.getClass(), "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(device)),
                ClassParameter.from(int.class, device instanceof AudioTrack ? 4 : 3),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(Object.class, null));
        // The notification is posted to a handler, so it only runs once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ByteArrayOutputStream listen() {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Every write by any AudioTrack goes into this stream. Each call adds one more listener.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        return played;
    }

    static void touch(RecActivity activity, int action, int x, int y) {
        // A single-pointer event at time 0.
        activity.findViewById(R.id.surfaceView1).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static void drag(RecActivity activity, int x0, int y0, int x1, int y1) {
        // Exactly one move, from the start point straight to the end point.
        touch(activity, MotionEvent.ACTION_DOWN, x0, y0);
        touch(activity, MotionEvent.ACTION_MOVE, x1, y1);
        touch(activity, MotionEvent.ACTION_UP, x1, y1);
    }

    /** The frequency of a 16-bit mono or stereo channel, from its zero crossings over [from, to) frames. */
    static double frequency(byte[] pcm, int channels, int channel, int from, int to, int rate) {
        // Two sign changes make one period. For example, a 440 Hz tone over frames 2048 to 8192 at
        // 44100 Hz gives about 122.6 crossings, and 122.6 / 2 × 44100 / 6144 ≈ 440.
        ByteBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        int crossings = 0;
        // Starting at from + 1 compares each frame with the one before it, never reading below
        // from. Frame i of a channel sits at byte 2 × (i × channels + channel).
        for (int i = from + 1; i < to; i++) {
            if ((samples.getShort(2 * (i * channels + channel)) < 0)
                    != (samples.getShort(2 * ((i - 1) * channels + channel)) < 0)) {
                crossings++;
            }
        }
        return crossings / 2.0 * rate / (to - from);
    }

    @Test
    public void launcherOpensTheControlsAsOnCreateSetsThem() {
        RecActivity activity = launcher();
        assertEquals("100", ((Spinner) activity.findViewById(R.id.spinner1)).getSelectedItem());
        assertEquals("0", ((Spinner) activity.findViewById(R.id.spinner2)).getSelectedItem());
        assertEquals(100, ((NumberPicker) activity.findViewById(R.id.numberPicker1)).getValue());
        // Play stays disabled until a sound is loaded.
        assertFalse(activity.findViewById(R.id.Play).isEnabled());
    }

    @Test
    public void recordWritesEachBlockShowsItsLevelAndLoadsTheRecording() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Sets the high byte of every little-endian sample to 0x40 and reports the whole
                // request as read.
                for (int i = offset + 1; i < offset + size; i += 2) {
                    data[i] = 0x40;
                }
                return size;
            }
        });
        RecActivity activity = launcher();
        View rec = activity.findViewById(R.id.Rec);
        rec.performClick();
        AudioRecord record = field(activity, "record");
        tick(record);
        tick(record);
        // After two blocks, the level meter's last rectangle ends at x 160.
        assertEquals(160f, shadowOf(Start.screen).getLastDrawnRect().right, 0);
        rec.performClick();
        int block = field(activity, "input_buff_size");
        // Two ticks wrote two blocks of input_buff_size bytes each, both into tmp.raw and into
        // length.
        assertEquals(2 * block, new File("/data/data/dradetix.app.Cocopy/tmp.raw").length());
        assertEquals(2 * block, (int) field(activity, "length"));
        // The trim end is (bytes − 1) / 2 in integer division. For example, 4096 bytes gives 2047.
        assertEquals((2 * block - 1) / 2, ((int[]) field(activity, "TrimX"))[1]);
        assertTrue(activity.findViewById(R.id.Play).isEnabled());
    }

    @Test
    public void gesturesTrimScrollSetThePlayPositionAndZoom() throws InterruptedException {
        RecActivity activity = view(audio("tone.wav"));
        double lineWidth = field(activity, "LineWidth");
        int[] trim = field(activity, "TrimX");
        drag(activity, 5, 10, 105, 10);
        // LineWidth turns pixels into frames: a 100-pixel drag moves the trim start by (int) (100
        // × LineWidth) frames.
        assertEquals((int) (100 * lineWidth), trim[0]);
        drag(activity, 315, 110, 215, 110);
        assertEquals(22049 - (int) (100 * lineWidth), trim[1]);
        // Dragging past the right edge puts the trim end at 22050, the frame count.
        drag(activity, 215, 110, 400, 110);
        assertEquals(22050, trim[1]);
        drag(activity, 150, 100, 160, 100);
        // A drag at y 100 sets the play position, in bytes, to the frame under pixel 160.
        assertEquals(2 * (int) (160 * lineWidth), (int) field(activity, "CpPos"));
        drag(activity, 250, 10, 200, 10);
        // A 50-pixel leftward drag at y 10 from x 250 scrolls the view, so Pos0 becomes 50 pixels'
        // worth of frames.
        assertEquals((int) (50 * lineWidth), (int) field(activity, "Pos0"));

        MotionEvent.PointerProperties[] fingers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        fingers[1].id = 1;
        View surface = activity.findViewById(R.id.surfaceView1);
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 70, 60, 0));
        // The two fingers spread symmetrically about x 160, from a span of 180 up to 300. The
        // second finger goes down at span 180, and every later event is a move.
        for (int span = 180, t = 0; span <= 300; span += 20, t += 20) {
            MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
            at[0].x = 160 - span / 2;
            at[1].x = 160 + span / 2;
            at[0].y = at[1].y = 60;
            int action = span == 180 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT
                    : MotionEvent.ACTION_MOVE;
            surface.dispatchTouchEvent(MotionEvent.obtain(0, t, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        double scale = field(activity, "scale");
        assertTrue(scale > 1.3);
        // The zoom divides LineWidth by scale, so a larger scale shows fewer frames per pixel.
        assertEquals(lineWidth / scale, (double) field(activity, "LineWidth"), 1e-9);
    }

    @Test
    public void playWritesTheTrimmedPartStopsLoopsAndStopReturnsToTheTrimStart() throws InterruptedException {
        ByteArrayOutputStream played = listen();
        RecActivity activity = view(audio("tone.wav"));
        byte[] wave = field(activity, "byteData2");
        drag(activity, 5, 10, 55, 10);
        // Start and end are byte offsets in mono. Playback ends at frame 22049, byte 44098.
        int start = 2 * ((int[]) field(activity, "TrimX"))[0], end = 2 * 22049;
        ToggleButton play = activity.findViewById(R.id.Play);
        play.performClick();
        AudioTrack track = field(activity, "audioTrack");
        played.reset();
        // Play unchecks itself when it reaches the end, which ends the ticking.
        while (play.isChecked()) {
            tick(track);
        }
        byte[] out = played.toByteArray();
        assertArrayEquals(Arrays.copyOfRange(wave, start, end), Arrays.copyOf(out, end - start));
        // The stream ends on a zero byte written after the trimmed part.
        assertEquals(0, out[out.length - 1]);

        // With trymode on, Play loops, so after end − start bytes the output starts again at the
        // trim start.
        activity.findViewById(R.id.trymode).performClick();
        play.performClick();
        played.reset();
        for (int i = 0; i < 25; i++) {
            tick(track);
        }
        out = played.toByteArray();
        assertArrayEquals(Arrays.copyOfRange(wave, start, start + 4096),
                Arrays.copyOfRange(out, end - start, end - start + 4096));
        activity.findViewById(R.id.Stop).performClick();
        assertFalse(play.isChecked());
        // Stop unchecks Play and puts the play position back at the trim start.
        assertEquals(start, (int) field(activity, "CpPos"));
    }

    @Test
    public void speedAndPitchPlayTheToneFasterAndHigher() throws InterruptedException {
        ByteArrayOutputStream played = listen();
        RecActivity activity = view(audio("tone.wav"));
        // Calling setValueInternal with true fires the picker's change listener as a user turn
        // would, and the speed spinner then follows it to "150".
        ReflectionHelpers.callInstanceMethod(activity.findViewById(R.id.numberPicker1), "setValueInternal",
                ClassParameter.from(int.class, 150), ClassParameter.from(boolean.class, true));
        ((Spinner) activity.findViewById(R.id.spinner2)).setSelection(27);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("150", ((Spinner) activity.findViewById(R.id.spinner1)).getSelectedItem());
        activity.findViewById(R.id.Play).performClick();
        AudioTrack track = field(activity, "audioTrack");
        played.reset();
        for (int i = 0; i < 8; i++) {
            tick(track);
        }
        // At speed 1.5, each of the 8 ticks consumes 2048 × 1.5 bytes, 24576 in all.
        assertEquals(8 * 2048 * 3 / 2, (int) field(activity, "CpPos"));
        // 440 × 2^(5/12) ≈ 587 Hz.
        assertEquals(440 * Math.pow(2, 5 / 12.0), frequency(played.toByteArray(), 1, 0, 2048, 8192, 44100), 10);
    }

    @Test
    public void saveWritesTheTrimmedPartAsAWavAndAsksBeforeOverwriting() throws Exception {
        File saved = new File(WAVS + "cocopy-save.wav");
        // Deleting first means the first Save meets no existing file.
        saved.delete();
        RecActivity activity = view(audio("stereo.wav"));
        drag(activity, 5, 10, 55, 10);
        drag(activity, 315, 110, 265, 110);
        int[] trim = ((int[]) field(activity, "TrimX")).clone();
        // Stereo 16-bit frames are 4 bytes each.
        int size = (trim[1] - trim[0]) * 4;
        EditText name = activity.findViewById(R.id.editText1);
        activity.findViewById(R.id.Save).performClick();
        // Saving with an empty name only shows a toast.
        assertEquals("no FileName", ShadowToast.getTextOfLatestToast());
        name.setText("cocopy-save");
        activity.findViewById(R.id.Save).performClick();

        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(saved.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(file.array(), 0, 4));
        // The RIFF size is 36 plus the data size, the byte rate is 22050 × 4, and the block align
        // is 4.
        assertEquals(36 + size, file.getInt(4));
        assertEquals("WAVEfmt ", new String(file.array(), 8, 8));
        assertEquals(16, file.getInt(16));
        assertEquals(1, file.getShort(20));
        assertEquals(2, file.getShort(22));
        assertEquals(22050, file.getInt(24));
        assertEquals(22050 * 4, file.getInt(28));
        assertEquals(4, file.getShort(32));
        assertEquals(16, file.getShort(34));
        assertEquals("data", new String(file.array(), 36, 4));
        assertEquals(size, file.getInt(40));
        byte[] wave = field(activity, "byteData2");
        assertArrayEquals(Arrays.copyOfRange(wave, trim[0] * 4, trim[0] * 4 + size),
                Arrays.copyOfRange(file.array(), 44, file.capacity()));
        // Loading the saved file back gives the same byte length and two channels.
        RecActivity again = view(saved.getPath());
        assertEquals(size, (int) field(again, "length"));
        assertEquals(2, (int) field(again, "ch"));

        // Moving the trim end 50 pixels left and saving to the same name raises a confirm dialog,
        // and the file keeps its old length until that dialog is confirmed.
        drag(activity, 265, 110, 215, 110);
        activity.findViewById(R.id.Save).performClick();
        assertEquals(44 + size, saved.length());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After confirming, the file is shorter by (int) (50 × LineWidth) frames × 4 bytes.
        assertEquals(44 + size - (int) (50 * (double) field(activity, "LineWidth")) * 4, saved.length());
    }
}
