package app.lansator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.lansator.activity.SplashActivity;
import app.lansator.webservice.ApiAtu;

import backend.BackendServer;

import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drives the app as a user goes, against the back-end stand-in started in-process. */
public final class App {
    public static BackendServer server;

    /**
     * A fresh start: the server is up, nobody is signed in, and the local time (which the app and
     * the server both read) is mid-day, so that departures are left today whenever the tests run.
     */
    public static void reset() throws Exception {
        int offset = 12 - java.time.LocalTime.now(java.time.ZoneOffset.UTC).getHour();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
        if (server == null) {
            server = new BackendServer(0);
            System.setProperty(ApiAtu.URL_PROPERTY, server.url());
        }
        FirebaseAuth.getInstance().signOut();
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("LANSATOR_INFO", Context.MODE_PRIVATE);
    }

    /** A user who has seen the tutorials and chose city 1, signing in with that e-mail ("" for a guest). */
    public static void returningUser(String email) {
        prefs().edit().putBoolean("help", true).putBoolean("help_destino", true).putString("termosdeuso", "aceito")
                .putString("cityfavorite", "1").putString("email", email).putString("senha", "segredo1").commit();
    }

    public static Activity start(Class<? extends Activity> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    public static Activity splash() {
        return start(SplashActivity.class, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
    }

    /** The screen that `from` opened, started; fails when it opened none. */
    @SuppressWarnings("unchecked")
    public static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null)
            throw new AssertionError(from.getClass().getSimpleName() + " opened no screen");
        return start((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /** Runs the main looper (and the clock) until the condition holds: background tasks run on their own threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean())
                return;
        }
        throw new AssertionError("timed out");
    }

    /** Waits until `from` opens a screen, then starts it. */
    public static Activity waitNext(Activity from) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from);
    }

    /** From the start to the home screen (or the login screen of a guest). */
    public static Activity home(String email) throws Exception {
        returningUser(email);
        return waitNext(splash());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Lays out a view tree as the screen would, so lists create their rows. */
    public static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 5000);
    }

    private App() {
    }
}
