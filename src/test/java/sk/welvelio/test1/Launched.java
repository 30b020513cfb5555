/*
 * Test helper: before each test, gives the website's stand-in fresh data and starts MainActivity
 * as a launcher does.
 */
package sk.welvelio.test1;

import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public abstract class Launched {
    MainActivity app;
    View screen;

    @Before
    public void launch() throws Exception {
        Site.reset();
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen = app.getWindow().getDecorView();
    }
}
