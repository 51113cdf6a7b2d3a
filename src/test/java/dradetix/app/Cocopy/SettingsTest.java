/*
 * Opens the settings activity from the options menu, then sets the save folder and the load folder
 * through its list dialogs, checking each preference summary. It then returns to RecActivity and
 * checks that Load opens in the chosen folder and that Save writes into the chosen save folder.
 * choose picks dialog items by their exact text, so the texts must match the app's strings.
 */
package dradetix.app.Cocopy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    static void choose(String item) {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // indexOf returns the item's position in the latest dialog, so the text must appear
        // exactly among its items.
        dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(item));
    }

    @Test
    public void foldersChosenInTheSettingsAreWhereSaveWritesAndLoadOpens() throws Exception {
        LoadTest.folder("/sdcard/cocopy-settings", "tone.wav");
        File saved = new File(RecActivityTest.WAVS + "cocopy-settings.wav");
        saved.delete();
        RecActivity activity = RecActivityTest.launcher();
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        // The settings activity is built from the very intent that the menu item started for a
        // result.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        MyPrefsActivity prefs = Robolectric.buildActivity(MyPrefsActivity.class, intent).setup().get();

        // Position 0 opens the save-folder choice, whose summary is read from "saveforder".
        prefs.getListView().performItemClick(null, 0, 0);
        choose("/sdcard/dradetix.app.Cocopy/wavs/");
        assertEquals("現在の設定:" + RecActivityTest.WAVS, prefs.findPreference("saveforder").getSummary());
        // Position 1 opens the load-folder choice, whose summary is read from "loadforder".
        prefs.getListView().performItemClick(null, 1, 1);
        choose("これ以外");
        // At /sdcard/ this choice goes no higher: it shows a toast, and the dialog stays on
        // /sdcard/.
        choose("←一つ前に戻る");
        assertEquals("これ以上戻れません", ShadowToast.getTextOfLatestToast());
        assertEquals("/sdcard/", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        choose("cocopy-settings/");
        choose("このフォルダを選択する");
        assertEquals("現在の設定:/sdcard/cocopy-settings/", prefs.findPreference("loadforder").getSummary());

        // Handing back the result returns control to RecActivity, and its Load then opens in the
        // chosen load folder.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        activity.findViewById(R.id.Load).performClick();
        assertEquals("/sdcard/cocopy-settings", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        LoadTest.tap("tone.wav");
        Start.waitLoad();
        ((EditText) activity.findViewById(R.id.editText1)).setText("cocopy-settings");
        activity.findViewById(R.id.Save).performClick();
        // Save writes the name plus ".wav" into the save folder picked above.
        assertTrue(saved.exists());
    }
}
