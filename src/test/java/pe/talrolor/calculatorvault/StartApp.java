package pe.talrolor.calculatorvault;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Not a test: the README's start command (mvn test -Dtest=StartApp). Robolectric is the app's host here: it
 * launches the launcher activity as Android would, prints the texts visible on the screen and saves a
 * screenshot to target/screen.png. Surefire leaves it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Resolves the launcher activity from the manifest rather than naming a class, so the
        // command follows whichever activity the manifest marks as launcher.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // Class.forName needs the fully qualified name, which activityInfo.name holds.
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start, resume and makes the window visible, as a real launch would.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + info.activityInfo.name);
        for (String text : Screens.texts(activity)) {
            System.out.println("  " + text);
        }

        // The window is measured and laid out at exactly 480 x 800 so it fills the bitmap below.
        // The ARGB_8888 bitmap takes 480 * 800 * 4 = 1,536,000 bytes.
        int width = 480;
        int height = 800;
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory. If target does not exist
        // there, opening the stream throws FileNotFoundException.
        File file = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
