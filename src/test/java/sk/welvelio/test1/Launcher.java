/*
 * Starts the app the way its host does: Robolectric creates MainActivity (create, start, resume,
 * visible), opens -Dscreen (a MainActivity.Screen name, or NEW_COURSE for the course
 * notification's intent), prints the texts that the window shows and writes target/screen.png.
 * It is no test: surefire runs it only when named with -Dtest=Launcher.
 */
package sk.welvelio.test1;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "HOME");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (screen.equals("NEW_COURSE")) intent.setAction(CourseAlertJob.OPEN_COURSE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        if (!screen.equals("NEW_COURSE")) activity.open(MainActivity.Screen.valueOf(screen));
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View window = activity.getWindow().getDecorView();
        print(window);
        Bitmap image = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(image));
        try (FileOutputStream output = new FileOutputStream("target/screen.png")) {
            image.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static void print(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
