/*
 * Runs the app against the local backend once, prints the tab names and every visible non-empty
 * text on the first screen, and draws the window into a PNG file. Native graphics mode and the
 * landscape 1280×800 mdpi qualifiers give the window a real size and let it draw into a bitmap.
 */
package com.cisco.android.megacable;

import static com.cisco.android.megacable.AppTestSupport.startBackend;
import static com.cisco.android.megacable.AppTestSupport.startMainActivity;
import static com.cisco.android.megacable.AppTestSupport.waitFor;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import backend.BackendServer;

/**
 * The README's start command: starts the backend on 127.0.0.1, launches the main activity with its
 * setting pointing there, lets the first screen load, prints the texts it shows and saves a PNG
 * of it to target/start-screen.png. Not a test: run it with
 * {@code mvn -q test -Dtest=StartScreen -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartScreen {

    /**
     * Runs under JUnit only so that Robolectric starts an Android environment. It asserts nothing
     * and fails only if a wait times out or a step throws.
     */
    @Test
    public void start() throws Exception {
        BackendServer backend = startBackend();
        System.out.println("Backend: " + backend.getBaseUrl());
        AndroidReferenceSolutionActivity activity = startMainActivity();
        final ListView rows = (ListView) activity.findViewById(R.id.category_list_view);
        // The category list gets its rows only after the backend answers, so this marks the first
        // screen as loaded.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        // A condition that is always true runs exactly one 100 ms looper pass, letting layout and
        // posted work after the data arrives finish before drawing.
        waitFor(() -> true);

        ActionBar bar = activity.getActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            System.out.println("Tab: " + bar.getTabAt(i).getText());
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);

        // The bitmap takes the decor view's laid-out size; with the qualifiers above that is the
        // full 1280×800 window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which Maven sets to the project root, so
        // the file lands in its target folder.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start-screen.png");
        // The backend is stopped directly rather than through stopBackend, so requests still
        // running are not waited for.
        backend.stop();
    }

    /**
     * Walks the view tree depth first. An INVISIBLE or GONE view is skipped together with all of
     * its children, so only what is on screen is printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
