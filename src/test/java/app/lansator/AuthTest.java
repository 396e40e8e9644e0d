/*
 * Checks sign-in through the splash screen. A stored e-mail and password reach the map screen,
 * after which the password is cleared and the token and favourites prefs are filled. Then a wrong
 * password opens no screen, signs nobody in and leaves no token. Each run starts from App.reset.
 */
package app.lansator;

import static app.lansator.App.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import app.lansator.activity.Maps2Activity;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    @Before
    public void setUp() throws Exception {
        App.reset();
    }

    @Test
    public void anExistingAccountSignsInAndAWrongPasswordGoesNoFurther() throws Exception {
        App.home("ana@exemplo.com");
        // After the first start, the stored password has already been cleared.
        assertEquals("", prefs().getString("senha", ""));
        FirebaseAuth.getInstance().signOut();
        // As the login screen leaves them for SplashActivity.
        prefs().edit().putString("senha", "segredo1").remove("token").remove("data_hora_loading").commit();

        assertTrue(App.waitNext(App.splash()) instanceof Maps2Activity);
        assertEquals("ana@exemplo.com", prefs().getString("token", ""));
        assertEquals("", prefs().getString("senha", ""));
        // The "?" default tells a missing key from an empty one: the favourites key must exist and
        // be empty.
        assertEquals("", prefs().getString("paradas_favoritas", "?"));

        FirebaseAuth.getInstance().signOut();
        prefs().edit().putString("senha", "errada").remove("token").remove("data_hora_loading").commit();
        Activity splash = App.splash();
        // A failed sign-in gives no signal to wait for, so the test runs the looper for a fixed
        // time, about 20 rounds of 20 ms.
        for (int i = 0; i < 20; i++) {
            App.idle();
            Thread.sleep(20);
        }
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("", prefs().getString("token", ""));
    }
}
