/*
 * Picks the activity the package manager resolves for an intent, builds and fully starts it with
 * Robolectric, and runs the main looper until startup work is done. It then reads the fragment in
 * R.id.fragment_container and two text views to print a summary, and draws the decor view into a
 * bitmap saved as PNG. The fragment lookup casts to AppCompatActivity, so the resolved activity
 * has to be one.
 */
package com.welvitor.atombrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as Android would: the manifest's launcher activity with
 * its Application class, or, with -Durl=..., the activity that handles that VIEW intent. Prints
 * what the screen shows and saves the window as target/start.png. Run it with
 * mvn -q test -Dtest=StartApp [-Durl=https://example.com/]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Without -Durl the property is empty and the package's own launcher intent is used; any
        // other value becomes a VIEW intent.
        String url = System.getProperty("url", "");
        Intent intent = url.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        // The class named in the resolved ActivityInfo is loaded and narrowed to Activity, so
        // Robolectric builds the activity Android would pick for this intent.
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs the paused main looper so work posted during setup() finishes before the screen is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Activity:    " + activity.getClass().getName());
        Fragment page = ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        System.out.println("Screen:      " + (page == null ? "none" : page.getClass().getSimpleName()));
        // A view missing from the current layout prints as an empty value.
        TextView address = window.findViewById(R.id.top_panel_address_text_view);
        System.out.println("Address:     " + (address == null ? "" : address.getText()));
        TextView tabs = window.findViewById(R.id.bottom_panel_tab_count_text_view);
        System.out.println("Tabs:        " + (tabs == null ? "" : tabs.getText()));

        // The bitmap takes the window's laid-out size: 360 × 640 dp at xhdpi's factor of 2 is 720
        // × 1280 pixels. NATIVE graphics mode is what makes draw() paint real pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect; the target folder must exist
            // or FileOutputStream throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture:     " + png.getAbsolutePath());
    }
}
