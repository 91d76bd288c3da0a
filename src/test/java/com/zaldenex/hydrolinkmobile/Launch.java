/*
 * Boots MainActivity_ through the launcher intent and lets its loaders settle. It then prints the
 * action bar title and subtitle, the visible screen texts and the visible menu titles. Finally it
 * renders the window's decor view to target/screen.png with native graphics.
 */
package com.zaldenex.hydrolinkmobile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would: the manifest's launcher activity with the MAIN/LAUNCHER intent.
 * Prints the screen and writes target/screen.png. Run with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.zaldenex.hydrolinkmobile", MainActivity_.class.getName());
        AppCompatActivity activity = Robolectric.buildActivity(MainActivity_.class, launcher).setup().get();
        // Settling lets the loaders deliver before the screen is read.
        Host.settle();

        ActionBar bar = activity.getSupportActionBar();
        System.out.println("Title   : " + bar.getTitle());
        System.out.println("Subtitle: " + bar.getSubtitle());
        View content = activity.findViewById(android.R.id.content);
        System.out.println("Screen  : " + Host.texts(content));
        System.out.println("Menu    : " + Host.visibleTitles(Host.optionsMenu(activity)));

        View decor = activity.getWindow().getDecorView();
        // Both sides are at least 1 because Bitmap.createBitmap rejects a zero width or height,
        // which a decor view that was never laid out would have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must exist there.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture : " + png.getAbsolutePath());
    }
}
