/*
 * Starts a Server on a free port and opens Home against it, then runs the main looper for about
 * four seconds so the first answers arrive. It then lays the window out at 480 by 800, prints
 * every visible non-empty text and saves a PNG of the drawing. Native graphics mode is what lets
 * draw produce real pixels under Robolectric.
 */
package com.ralmedor.guwan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmedor.guwan.tool.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stub.Server;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): runs the stand-in server and Home under Robolectric, prints the
 * texts Home shows and writes target/home.png. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Server server = Server.start(0);
        Config.server = server.url();
        System.out.println("stand-in server: " + server.url());
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // 40 rounds of 100 ms, about four seconds, with the looper idled each time so the answers'
        // callbacks run.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View root = home.getWindow().getDecorView();
        // Exact measure specs force a 480 by 800 layout whatever display size Robolectric
        // emulates.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream does not create the
        // target folder, so that folder must already exist.
        FileOutputStream out = new FileOutputStream("target/home.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: target/home.png");
        server.stop();
    }

    private static void print(View view) {
        // Views that are invisible or gone are skipped together with all their children, so hidden
        // tabs print nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
