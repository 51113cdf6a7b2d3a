/*
 * Starts RecActivity for the tests and for the printing test at the end. launch prepares storage,
 * creates the activity, lays out its window at the display size, and swaps in a surface holder
 * that draws on a shared Bitmap canvas before the rest of the lifecycle runs. screen is that
 * canvas, and it is replaced on every launch, so a test reads the drawing of the latest activity.
 * waitLoad lets a load started by a launch or a tap finish by running the main looper until its
 * progress dialog closes.
 */
package dradetix.app.Cocopy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs RecActivity in Robolectric, which stands for the phone, and plays the phone's part:
 * its folders and the storage mounted at /sdcard/, the launch (the launcher intent, or an ACTION_VIEW
 * intent for the file named by -Daudio=FILE), the first layout at the display's size, and the surface
 * of surfaceView1 (a holder whose lockCanvas draws on a Bitmap, as Robolectric's returns null).
 * It then prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static Canvas screen;

    static ActivityController<RecActivity> launch(Intent intent) {
        // Recording writes tmp.raw under this folder, so it must exist.
        new File("/data/data/dradetix.app.Cocopy").mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<RecActivity> controller = Robolectric.buildActivity(RecActivity.class, intent).create();
        RecActivity activity = controller.get();
        DisplayMetrics display = activity.getResources().getDisplayMetrics();
        View decor = activity.getWindow().getDecorView();
        // The surface view has no size until this measure and layout, and the bitmap below takes
        // its size.
        decor.measure(MeasureSpec.makeMeasureSpec(display.widthPixels, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(display.heightPixels, MeasureSpec.EXACTLY));
        decor.layout(0, 0, display.widthPixels, display.heightPixels);
        SurfaceView view = activity.findViewById(R.id.surfaceView1);
        screen = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565));
        ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return screen;
            }
        };
        // Callbacks that the activity registered during create are moved to the new holder and
        // told that the surface exists and what size it is, since nothing else would call them.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            holder.addCallback(callback);
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGB_565, view.getWidth(), view.getHeight());
        }
        // Replacing the shadow's holder makes later holder lookups return the drawing holder.
        ReflectionHelpers.setField(shadowOf(view), "fakeSurfaceHolder", holder);
        // The rest of the lifecycle runs only once the surface is ready.
        return controller.start().postCreate(null).resume().visible();
    }

    /** Runs the main thread's messages until the load's progress dialog is gone. */
    static void waitLoad() throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The loop stops when there is no dialog, when the dialog is hidden, or after 1000 rounds
        // of 10 ms, about 10 seconds. The sleep gives the loading thread time to run.
        for (int i = 0; dialog != null && dialog.isShowing() && i < 1000; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void start() throws InterruptedException {
        String audio = System.getProperty("audio");
        // The "audio" property picks between a plain launch and opening that file.
        Intent intent = audio == null
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("dradetix.app.Cocopy")
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(audio)));
        RecActivity activity = launch(intent).get();
        waitLoad();
        System.out.println("title: " + activity.getTitle());
        System.out.println("speed: " + ((Spinner) activity.findViewById(R.id.spinner1)).getSelectedItem()
                + ", pitch: " + ((Spinner) activity.findViewById(R.id.spinner2)).getSelectedItem());
        // Prints each control's label and whether it is enabled.
        for (int id : new int[] { R.id.Rec, R.id.Play, R.id.Stop, R.id.Load, R.id.Save, R.id.trymode }) {
            TextView control = activity.findViewById(id);
            System.out.println(control.getText() + (control.isEnabled() ? ": enabled" : ": disabled"));
        }
    }
}
