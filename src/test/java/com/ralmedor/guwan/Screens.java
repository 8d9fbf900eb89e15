/*
 * Base class of the screen tests. Before each test it starts a Server on a free port, points
 * Config.server at it and resets Config's user fields to logged out, and after each test it stops
 * the server. The helpers drive the app from the test thread: until and settle run the main looper
 * while the server answers on its own threads, and start builds activities through Robolectric.
 * toast, confirm, started and next read back what a screen showed or launched. login goes through
 * the real Login screen, so the token left in Config is one the server issued, and get then reads
 * the server's state as that user.
 */
package com.ralmedor.guwan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ralmedor.guwan.tool.Config;
import com.ralmedor.guwan.user.Login;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import stub.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the screen tests: a fresh stand-in server for each test, the app pointed at it and
 * logged out, and helpers to wait for the app's requests and to follow its screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {

    /**
     * A new Server for every test, so changes such as points, passwords or nicknames never carry
     * into the next test.
     */
    protected Server server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; url() then reports the one chosen.
        server = Server.start(0);
        Config.server = server.url();
        // Config's fields are static and outlive a test, so every user field is reset here, even
        // if a previous test logged in.
        Config.WenWan = "";
        Config.user_id = 0;
        Config.username = "";
        Config.nikename = "请登录或注册";
        Config.headimg = "";
        Config.invite = "";
        Config.menu = 0;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    protected static void until(Callable<Boolean> condition) throws Exception {
        // 100 rounds of 50 ms give the five seconds. The looper is idled before each check, so
        // callbacks posted by finished requests run before the condition is read.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Waits for a toast with this text. */
    protected static void toast(final String text) throws Exception {
        try {
            // On timeout the AssertionError is replaced by an assertEquals, so the failure shows
            // the expected text next to the last toast actually shown.
            until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError e) {
            assertEquals(text, ShadowToast.getTextOfLatestToast());
        }
    }

    /** Runs the main looper for a while, for requests whose answer changes nothing visible. */
    protected static void settle() throws Exception {
        // About half a second of idle and sleep rounds, then a last idle to run anything posted
        // during the final sleep.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start and resume and makes it visible before
        // it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent());
    }

    /** The intent of the activity that `from` started last, checked to be of this type. */
    protected static Intent started(Activity from, Class<?> type) {
        // Consumes the intent, so the same launch cannot be checked twice.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        // Compares the full class name, unlike MeTest's short-name check.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The activity that `from` started last, checked to be of this type, now started. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        // Starts the new screen with the very intent that was launched, so its extras reach it.
        return start(type, started(from, type));
    }

    protected static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    /** The latest dialog, checked to be showing this message, confirmed. */
    protected static void confirm(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Relies on the app's dialog layout with dialog_content and dialog_submit. Pressing submit
        // is what confirms it.
        assertEquals(message, text(dialog.findViewById(R.id.dialog_content)));
        dialog.findViewById(R.id.dialog_submit).performClick();
    }

    protected static String text(Object view) {
        return ((android.widget.TextView) view).getText().toString();
    }

    protected static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /** Logs in through the login screen. */
    protected static void login(String username, String password) throws Exception {
        final Login login = start(Login.class);
        type(login, R.id.et_username, username);
        type(login, R.id.et_password, password);
        login.findViewById(R.id.btn_login).performClick();
        // Login finishes only after a successful answer; a wrong password leaves it open, and this
        // wait then times out.
        until(login::isFinishing);
    }

    /** The server's answer to a GET as the logged-in user: the test's own look at its state. */
    protected String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        // Sends the current token; while logged out it is empty, and the server treats the call as
        // having no user.
        connection.setRequestProperty("WenWan", Config.WenWan);
        // HttpURLConnection throws here for error statuses such as 404, so a missing page fails
        // the test.
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        // The server writes its pages and JSON in UTF-8, so the text is decoded the same way.
        return out.toString("UTF-8");
    }
}
