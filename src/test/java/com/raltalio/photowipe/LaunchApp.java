/*
 * Starts the app the way a launcher would and saves what it draws. It resolves this package's
 * MAIN/LAUNCHER activity, builds it through Robolectric and lets the main looper run for two
 * seconds. It then renders the window's decor view into a PNG. The SDK level is forced first so
 * the activity is built as on a device before O. The activity class comes from the package
 * manager, not from a fixed name, so a manifest change picks a different start screen without
 * editing this code.
 */
package com.raltalio.photowipe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start, not a test: README's start command runs it alone. Android (here Robolectric,
 * as a device before O) launches the activity the manifest names for MAIN/LAUNCHER; the screen it
 * shows is saved as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // SDK_INT is set before the activity is built, so the level 25, below O's 26, is in place
        // when it is created.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match and throws if the manifest declares no launcher activity
        // for this package.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        // asSubclass throws ClassCastException if the resolved name is not an Activity.
        Class<? extends Activity> start = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(start, launcher.setClassName(info.activityInfo.packageName,
                info.activityInfo.name)).setup().get();
        // Idling for two seconds runs posted work and delayed messages due within that time, so
        // the saved screen shows the state after them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start screen of " + info.activityInfo.name + ": " + png);
    }
}
