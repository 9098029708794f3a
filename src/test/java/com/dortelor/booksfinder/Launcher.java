/*
 * Drives the real main activity under Robolectric's simulated device as a person would. It can
 * first search for a topic given as a system property, then prints each listed book's fields and
 * whether its cover loaded, and saves a screenshot of the whole window. It can also tap a row
 * given as a one-based number and report the address the started intent carries. The static
 * helpers (search, idleUntil, row, text, registerBrowser) are reused by the test class. They
 * advance the main looper only through idleUntil, which is what lets background loading finish and
 * be seen.
 */
package com.dortelor.booksfinder;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the real MainActivity under Robolectric, which stands in for the phone, as a person would.
 * Not a test, so the normal run leaves it out: {@code mvn -q test -Dtest=Launcher [-Dsearch="topic"] [-Dopen=N]}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume so its views exist; the
        // browser is registered before any tap so a view intent can resolve.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        registerBrowser(activity);
        String search = System.getProperty("search");
        if (search != null) {
            search(activity, search);
        }
        RecyclerView list = activity.findViewById(R.id.bookRecyclerView);
        // A missing adapter counts as zero rows, so only the status lines and screenshot are
        // produced.
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            View row = row(activity, i);
            ImageView cover = row.findViewById(R.id.bookPhoto);
            // Waits up to 5 s per row for the cover; on timeout the row is still printed,
            // reporting "not shown".
            idleUntil(() -> cover.getDrawable() != null, 5000);
            // Rows are numbered from one here, matching the numbering -Dopen expects.
            System.out.println((i + 1) + ". " + text(row, R.id.title) + " | " + text(row, R.id.author) + " | "
                    + text(row, R.id.publisher) + " | " + text(row, R.id.publishedDate) + " | " + text(row, R.id.pages)
                    + " | cover " + (cover.getDrawable() != null ? "shown" : "not shown")
                    + " (" + activity.adapter.getItem(i).getmImage() + ")");
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("empty_list shown: " + activity.findViewById(R.id.empty_list).isShown());
        System.out.println("no_internet shown: " + activity.findViewById(R.id.no_internet).isShown());
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; drawing into it captures every visible
        // view, written as lossless PNG under target.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
        String open = System.getProperty("open");
        if (open != null) {
            // -Dopen=1 taps row 0; a non-numeric value makes parseInt throw.
            row(activity, Integer.parseInt(open) - 1).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            // A null intent means the tap started nothing, and "null" is printed.
            System.out.println("browser opened: " + (started == null ? null : started.getDataString()));
        }
    }

    /** Types the topic into the focused search box, taps Find books and waits until the list has loaded. */
    static void search(MainActivity activity, String topic) {
        EditText box = activity.findViewById(R.id.search_viewr);
        box.requestFocus();
        // Also sets the shadow's current focus, so code that asks the activity for its focused
        // view gets the box.
        shadowOf(activity).setCurrentFocus(box);
        box.setText(topic);
        activity.findViewById(R.id.find_books).performClick();
        // Loading counts as finished once the spinner is no longer shown, waiting at most 15 s.
        idleUntil(() -> !activity.findViewById(R.id.loading_spinner).isShown(), 15000);
    }

    /** Runs the main looper until the condition holds or the time is up. */
    static void idleUntil(BooleanSupplier condition, long millis) {
        // The deadline is wall-clock time, but the looper advances in 20 ms steps of simulated
        // time.
        long end = System.currentTimeMillis() + millis;
        do {
            // The body runs at least once even if the condition already holds. It ends when the
            // condition holds or the deadline passes, without throwing on timeout, so callers must
            // check the result themselves. The real sleep between passes gives background threads
            // time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < end && sleep());
    }

    /**
     * Always returns true so it can sit last in the loop condition and run only while waiting
     * continues.
     */
    private static boolean sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
        return true;
    }

    /** Scrolls row i of the list into view and gives its view. */
    static View row(MainActivity activity, int i) {
        RecyclerView list = activity.findViewById(R.id.bookRecyclerView);
        list.scrollToPosition(i);
        // Scrolling is laid out on the looper, so the holder may appear only after idling; if it
        // is still absent after 1 s, reading itemView throws NullPointerException.
        idleUntil(() -> list.findViewHolderForAdapterPosition(i) != null, 1000);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    static String text(View row, int id) {
        // The id must name a TextView inside the row, or the cast throws.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A phone has a browser for web addresses; Robolectric has none until one is registered. */
    static void registerBrowser(MainActivity activity) {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        // The activity is added before its filter. The filter accepts ACTION_VIEW with the default
        // category for http and https data, so a web link tapped in the app resolves to an
        // activity.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }
}
