/*
 * Boots the app the way a launcher would, from the manifest's launch intent, and lets the main
 * looper run one simulated second before reading the screen. Native graphics mode makes the decor
 * view draw real pixels into the bitmap that is written as the PNG.
 */
package com.galderel.scribefinder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: launches the manifest's launcher activity, prints its texts, saves target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context c = ApplicationProvider.getApplicationContext();
        // Null when the manifest declares no launcher activity, and the next line then throws.
        Intent i = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        System.out.println("Launcher: " + i.getComponent().getClassName());
        // The launch intent is passed in so the activity sees the intent a real launch gives;
        // asSubclass throws if the named class is not an Activity.
        Activity a = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View d = a.getWindow().getDecorView();
        print(d);
        // Sized from the decor view's laid-out size, so setup must have measured it; a zero size
        // would make createBitmap throw.
        Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/start.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("Picture: target/start.png");
    }

    /** Prints the visible texts; ends each view's fade-in, which Robolectric (no frames drawn) never runs to its end. */
    static void print(View v) {
        v.clearAnimation();
        // A hidden view and its whole subtree print nothing, though this view's animation was
        // cleared first.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("Screen text: " + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) print(((ViewGroup) v).getChildAt(k));
    }
}
