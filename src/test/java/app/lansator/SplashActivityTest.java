/*
 * Checks that the splash screen shows the app version as "Versão " followed by the manifest's
 * version name, starting after App.reset.
 */
package app.lansator;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import app.lansator.activity.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Before
    public void setUp() throws Exception {
        App.reset();
    }

    @Test
    public void showsTheVersionOfTheManifest() {
        Activity splash = App.splash();
        assertEquals("Versão 1.0.0", App.text(splash, R.id.tvAppVersion));
    }
}
