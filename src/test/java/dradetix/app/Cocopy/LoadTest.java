/*
 * Tests the Load dialog and the file loaders. A folder is filled with real test sounds and empty
 * files, the dialog's grid is walked by tapping names, and the channels, rate, frame count and
 * decoded bytes RecActivity keeps are checked for WAV, extended WAV, AIFF and MP3. It also checks
 * that a three-channel WAV and an unknown extension load nothing. grid, names and tap read
 * whichever alert dialog is newest, so they follow each new dialog a tap opens, and LargeSoundTest
 * and SettingsTest reuse them.
 */
package dradetix.app.Cocopy;

import static dradetix.app.Cocopy.RecActivityTest.audio;
import static dradetix.app.Cocopy.RecActivityTest.field;
import static dradetix.app.Cocopy.RecActivityTest.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoadTest {
    /**
     * The newest alert dialog's content view is taken to be the grid, so the dialog opened by a
     * folder tap is found without keeping a reference.
     */
    static GridView grid() {
        return (GridView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    static List<String> names() {
        List<String> names = new ArrayList<String>();
        // The names come back in the adapter's order, which is the order the dialog shows.
        for (int i = 0; i < grid().getCount(); i++) {
            names.add(((FileInfo) grid().getItemAtPosition(i)).getName());
        }
        return names;
    }

    static void tap(String name) {
        // The name must be listed. Both the position and the id passed to the click are its index.
        int position = names().indexOf(name);
        grid().performItemClick(null, position, position);
    }

    /** The title shows the path, the channels and rate are the file's, and Play is enabled. */
    static void assertLoaded(RecActivity activity, String path, int channels, int rate) {
        assertEquals(path, activity.getTitle());
        assertEquals(channels, (int) field(activity, "ch"));
        assertEquals(rate, (int) field(activity, "samples"));
        assertTrue(activity.findViewById(R.id.Play).isEnabled());
    }

    /** A fresh folder under /sdcard/ holding the named test files, and empty files for the other names. */
    static File folder(String path, String... names) throws Exception {
        File folder = new File(path);
        // Creating "sub" gives the listing a folder entry.
        Files.createDirectories(new File(folder, "sub").toPath());
        for (String name : names) {
            File file = new File(folder, name);
            if (new File(audio(name)).exists()) {
                // REPLACE_EXISTING lets reruns overwrite the copy. createNewFile leaves an
                // existing file as it is.
                Files.copy(new File(audio(name)).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                file.createNewFile();
            }
        }
        return folder;
    }

    @Test
    public void loadDialogListsFoldersAndSoundsAndOpensAFolderOrLoadsAFile() throws Exception {
        // Of these, notes.txt, .mp3 and up.WAV are expected to be left out of the listing, while
        // C.MP3 stays.
        folder("/sdcard/cocopy-load", "tone.wav", "a.mp3", "C.MP3", "notes.txt", ".mp3", "up.WAV");
        RecActivity activity = RecActivityTest.launcher();
        activity.findViewById(R.id.Load).performClick();
        tap("sdcard");
        tap("cocopy-load");
        assertEquals("/sdcard/cocopy-load", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // ".." comes first, then the names in case-sensitive order: '.', 'C', 'a', 's', 't'.
        assertEquals(Arrays.asList("..", "C.MP3", "a.mp3", "sub", "tone.wav"), names());
        // A cell built with no view to recycle shows the item's name as its text.
        assertEquals("C.MP3", ((TextView) grid().getAdapter().getView(1, null, grid())).getText().toString());
        tap("tone.wav");
        Start.waitLoad();
        assertLoaded(activity, "/sdcard/cocopy-load/tone.wav", 1, 44100);
        // tone.wav holds 22050 mono frames.
        assertEquals(22050, (int) field(activity, "mSample"));
    }

    @Test
    public void stereoWavWithAnExtendedFmtChunkLoads() throws Exception {
        RecActivity activity = view(audio("stereo.wav"));
        assertLoaded(activity, audio("stereo.wav"), 2, 22050);
        assertEquals(5512, (int) field(activity, "mSample"));
        byte[] file = Files.readAllBytes(new File(audio("stereo.wav")).toPath());
        // The decoded bytes are everything from offset 46 on, so the samples start 2 bytes later
        // than in a plain 44-byte header.
        assertArrayEquals(Arrays.copyOfRange(file, 46, file.length), (byte[]) field(activity, "byteData2"));
    }

    @Test
    public void aiffLoadsItsRateAndLittleEndianSamples() throws Exception {
        RecActivity activity = view(audio("tone.aif"));
        assertLoaded(activity, audio("tone.aif"), 1, 22050);
        assertEquals(4410, (int) field(activity, "mSample"));
        byte[] file = Files.readAllBytes(new File(audio("tone.aif")).toPath());
        byte[] wave = field(activity, "byteData2");
        // AIFF samples are big-endian in the file, so the last sample's two bytes appear swapped
        // at the end of byteData2.
        assertEquals(file[file.length - 2], wave[wave.length - 1]);
        assertEquals(file[file.length - 1], wave[wave.length - 2]);
    }

    @Test
    public void mp3DecodesThroughATemporaryWav() throws Exception {
        RecActivity activity = view(audio("tone.mp3"));
        assertLoaded(activity, audio("tone.mp3"), 1, 22050);
        int frames = field(activity, "mSample");
        // The decoded length is only bounded, to between 6615 and 8999 frames.
        assertTrue(frames >= 6615 && frames < 9000);
    }

    @Test
    public void aWavOfThreeChannelsOrAnotherExtensionLoadsNothing() throws Exception {
        RecActivity activity = view(audio("three.wav"));
        // A length of 0 and a null byteData2 mean nothing was loaded.
        assertEquals(0, (int) field(activity, "length"));
        assertNull(field(activity, "byteData2"));
        File other = new File("/sdcard/cocopy-other.ogg");
        // The bytes are those of a valid WAV and only the extension differs, yet nothing loads,
        // while the title still shows the path.
        Files.copy(new File(audio("tone.wav")).toPath(), other.toPath(), StandardCopyOption.REPLACE_EXISTING);
        activity = view(other.getPath());
        assertEquals(0, (int) field(activity, "length"));
        assertEquals(other.getPath(), activity.getTitle());
    }
}
