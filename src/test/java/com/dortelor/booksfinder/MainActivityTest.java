/*
 * Tests the main activity against a local HTTP server started before each test on a free loopback
 * port, whose address reaches the app through the booksfinder.api system property. The server
 * records each request target, answers the cover path with the app's placeholder image, and
 * answers every other path with the current answer JSON, where COVER is replaced by the server's
 * own cover address. Tests swap answer, and can hold responses with the answerHeld latch, before
 * driving searches through the Launcher helpers. Network state is faked through the shadow
 * connectivity manager.
 */
package com.dortelor.booksfinder;

import static com.dortelor.booksfinder.Launcher.row;
import static com.dortelor.booksfinder.Launcher.search;
import static com.dortelor.booksfinder.Launcher.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The first volume fills every field, has two authors and a COVER marker; the second has only
     * title and link, so each other field must fall back to N/A.
     */
    private static final String TWO_BOOKS = "{\"items\":["
            + "{\"volumeInfo\":{\"title\":\"Java Threads\",\"authors\":[\"Scott Oaks\",\"Henry Wong\"],"
            + "\"publisher\":\"O'Reilly\",\"publishedDate\":\"2004-09-17\",\"pageCount\":340,"
            + "\"canonicalVolumeLink\":\"https://books.example/threads\","
            + "\"imageLinks\":{\"smallThumbnail\":\"COVER\"}}},"
            + "{\"volumeInfo\":{\"title\":\"Bare\",\"canonicalVolumeLink\":\"https://books.example/bare\"}}]}";

    /**
     * Copy-on-write because the server's handler thread adds while the test thread reads and
     * clears.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String answer = TWO_BOOKS;
    /**
     * A zero-count latch lets every request through at once; a test installs a count of one to
     * hold answers. Volatile so the handler thread sees the replaced latch.
     */
    private volatile CountDownLatch answerHeld = new CountDownLatch(0);

    @Before
    public void startServer() throws Exception {
        byte[] cover = Files.readAllBytes(Paths.get("src/main/res/drawable/bookholder.png"));
        // Port 0 lets the system pick a free port, read back later through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().toString());
            try {
                // Blocks until the test releases the latch; interruption becomes an IOException so
                // the exchange fails rather than answering.
                answerHeld.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Built per request because the port is known only after binding.
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            byte[] body = exchange.getRequestURI().getPath().equals("/cover.png") ? cover
                    : answer.replace("COVER", base + "/cover.png").getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent, so the client reads a fixed-length body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Set only after start, so the app is pointed at a live port.
        System.setProperty("booksfinder.api", "http://127.0.0.1:" + server.getAddress().getPort() + "/volumes");
    }

    @After
    public void stopServer() {
        // Releases any request blocked on the latch before the server stops.
        answerHeld.countDown();
        server.stop(0);
        System.clearProperty("booksfinder.api");
    }

    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline; a connected Wi-Fi info reads as online.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    private static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    @Test
    public void startShowsSearchBoxButtonAndList_orNoInternetWhenOffline() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(shown(activity, R.id.search_viewr));
        assertEquals("Find books", ((Button) activity.findViewById(R.id.find_books)).getText().toString());
        assertTrue(shown(activity, R.id.bookRecyclerView));
        assertFalse(shown(activity, R.id.no_internet));

        setOnline(false);
        // Offline is checked on a freshly created activity, which must show no_internet.
        assertTrue(shown(Robolectric.setupActivity(MainActivity.class), R.id.no_internet));
    }

    @Test
    public void searchAsksTopicWithPlusesAndListsEveryBook_sameTopicOrEmptyBoxAsksNothing() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        search(activity, "java threads");
        // The space becomes a plus and maxResults=40 is appended; asked holds path plus query.
        assertEquals("/volumes?q=java+threads&maxResults=40", asked.get(0));
        assertEquals(2, activity.adapter.getItemCount());
        View first = row(activity, 0);
        assertEquals("Java Threads", text(first, R.id.title));
        assertEquals("Author: Scott Oaks, Henry Wong", text(first, R.id.author));
        assertEquals("Publisher: O'Reilly", text(first, R.id.publisher));
        // Only the year is shown: "2004-09-17" gives "Published: 2004".
        assertEquals("Published: 2004", text(first, R.id.publishedDate));
        assertEquals("Pages: 340", text(first, R.id.pages));
        View bare = row(activity, 1);
        assertEquals("Bare", text(bare, R.id.title));
        assertEquals("Author: N/A", text(bare, R.id.author));
        assertEquals("Publisher: N/A", text(bare, R.id.publisher));
        assertEquals("Published: N/A", text(bare, R.id.publishedDate));
        assertEquals("Pages: N/A", text(bare, R.id.pages));

        // Repeating the same topic and then searching with an empty box must both reach the server
        // zero times.
        asked.clear();
        search(activity, "java threads");
        search(activity, "");
        assertTrue(asked.isEmpty());

        EditText box = activity.findViewById(R.id.search_viewr);
        box.setText("go");
        // The keyboard's done action starts a search just like the button.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Launcher.idleUntil(() -> !shown(activity, R.id.loading_spinner), 15000);
        assertEquals("/volumes?q=go&maxResults=40", asked.get(0));
    }

    @Test
    public void listShownStaysWholeWhileScrolledUntilNextSearchIsAnswered() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        StringBuilder many = new StringBuilder("{\"items\":[");
        // Builds twenty volumes titled "Book 0" to "Book 19", enough to need scrolling.
        for (int i = 0; i < 20; i++) {
            many.append(i > 0 ? "," : "").append("{\"volumeInfo\":{\"title\":\"Book ").append(i)
                    .append("\",\"canonicalVolumeLink\":\"https://books.example/").append(i).append("\"}}");
        }
        answer = many.append("]}").toString();
        search(activity, "many");

        answer = TWO_BOOKS;
        // Holds the next answer, so the old list stays while the "java" request is pending.
        answerHeld = new CountDownLatch(1);
        ((EditText) activity.findViewById(R.id.search_viewr)).setText("java");
        activity.findViewById(R.id.find_books).performClick();
        ((RecyclerView) activity.findViewById(R.id.bookRecyclerView)).scrollBy(0, 3000);
        // Row 19 still reading "Book 19" proves the old list was neither cleared nor cut while
        // scrolled.
        assertEquals("Book 19", text(row(activity, 19), R.id.title));

        // Releasing the answer lets it arrive; the list must then be replaced by exactly the two
        // books.
        answerHeld.countDown();
        Launcher.idleUntil(() -> !shown(activity, R.id.loading_spinner), 15000);
        assertEquals("Java Threads", text(row(activity, 0), R.id.title));
        assertEquals(2, activity.adapter.getItemCount());
    }

    @Test
    public void rowShowsCoverFromServer_orPlaceholderWithout() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        search(activity, "java");
        ImageView cover = row(activity, 0).findViewById(R.id.bookPhoto);
        ImageView placeholder = row(activity, 1).findViewById(R.id.bookPhoto);
        // The first row's image is fetched from the server, the second has no image link and gets
        // a placeholder; waits up to 10 s for both.
        Launcher.idleUntil(() -> cover.getDrawable() != null && placeholder.getDrawable() != null, 10000);
        assertTrue(asked.contains("/cover.png"));
        assertNotNull(cover.getDrawable());
        assertNotNull(placeholder.getDrawable());
    }

    @Test
    public void tappingRowOpensBookPageInBrowser() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Launcher.registerBrowser(activity);
        search(activity, "java");
        // Row 1 is the bare volume, so its link must be the intent's data.
        row(activity, 1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://books.example/bare", started.getDataString());
    }

    @Test
    public void noBooksUnreadableAnswerAndNoServerAreTold() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // An answer without items must show the empty_list view.
        answer = "{\"kind\":\"books#volumes\",\"totalItems\":0}";
        search(activity, "nothing");
        assertTrue(shown(activity, R.id.empty_list));

        // A volume without a title must make the app toast a message starting "Json parsing error:
        // ".
        answer = "{\"items\":[{\"volumeInfo\":{\"canonicalVolumeLink\":\"https://books.example/x\"}}]}";
        search(activity, "untitled");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Json parsing error: "));

        // With the server stopped the connection fails and the app must toast its server error.
        server.stop(0);
        search(activity, "down");
        assertEquals("Couldn't get data from server.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void findBooksOfflineShowsNoInternet_andSearchesAgainOnceOnline() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The first online search makes exactly one request.
        answer = "{\"totalItems\":0}";
        search(activity, "java");
        setOnline(false);
        // Offline, the same topic asks nothing and shows no_internet.
        search(activity, "java");
        assertTrue(shown(activity, R.id.no_internet));
        assertEquals(1, asked.size());

        setOnline(true);
        // Back online, the same topic is asked again, unlike an online repeat, making two
        // requests.
        search(activity, "java");
        assertFalse(shown(activity, R.id.no_internet));
        assertEquals(2, asked.size());
    }
}
