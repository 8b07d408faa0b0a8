/*
 * The program's start under Robolectric, its host here (README: the start command). It starts the
 * App and the launcher screen as Android would, with two charge-limiter stand-ins in range, prints
 * the texts the screen shows and saves a picture of it as target/launcher.png.
 */
package com.ixreno.chargie.stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixreno.chargie.activities.Scanner.ScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        new ChargeLimiterDevice("Limiter A", "0C:0A:00:00:00:01", -58).inRange();
        new ChargeLimiterDevice("Limiter B", "0C:0A:00:00:00:02", -71).notPoweringThisPhone().inRange();
        host.settle();
        Activity screen = host.launch(ScanActivity.class, new Intent(Intent.ACTION_MAIN));
        host.advance(Duration.ofSeconds(5));
        System.out.println("== " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());
        save(screen.getWindow().getDecorView(), "target/launcher.png");
    }

    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }

    static void save(View view, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + path);
    }
}
