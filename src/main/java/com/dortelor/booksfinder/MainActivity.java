/*
 * Searches an online book service for the search box text and lists the results. Each search
 * passes through the find button's click handler, which is reached from onResume, from Enter or
 * Done on the keyboard and from a tap. It starts a GetBooks task only when connected, idle and
 * given a new query. The fields are shared state: searchable is "no" while a task runs and
 * encodedSearch remembers the last started query. bookArrayList is cleared in onPreExecute, filled
 * in doInBackground and copied into a fresh adapter in onPostExecute, which also switches the
 * spinner, empty and no-internet views.
 */
package com.dortelor.booksfinder;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements MyRecyclerViewAdapter.ItemClickListener {
    /**
     * Busy flag kept as the strings "yes" and "no"; only "yes" lets the click handler start a
     * task.
     */
    String searchable = "yes";
    EditText searchBox;
    String search_topic;
    /**
     * Space-to-plus form of the last started query; while empty, any non-empty query will run.
     */
    String encodedSearch = "";
    /**
     * Results of the current search; the displayed adapter holds a copy, not this list.
     */
    ArrayList<Book> bookArrayList = new ArrayList<>();
    RecyclerView mRecyclerView;
    NetworkInfo networkInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mRecyclerView = findViewById(R.id.bookRecyclerView);
        mRecyclerView.setFocusable(false);

        final Button findBooks = findViewById(R.id.find_books);

        checkInternetConnection();

        // Without an active, connected network, the no-internet view replaces the empty-list view.
        if (null != networkInfo && networkInfo.isConnected()) {
            findBooks.performClick();
        } else {
            findViewById(R.id.empty_list).setVisibility(View.GONE);
            findViewById(R.id.no_internet).setVisibility(View.VISIBLE);
        }
        searchBox = findViewById(R.id.search_viewr);
        searchBox.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Searches on an Enter key event from any keyboard or on the IME Done action;
                // returning false leaves the editor's default handling in place.
                if ( (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                           findBooks.performClick();
                }
                return false;
            }
        });

        findBooks.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkInternetConnection();

                if (null != networkInfo && networkInfo.isConnected()) {
                    findViewById(R.id.no_internet).setVisibility(View.GONE);
                    EditText newSearch = findViewById(R.id.search_viewr);
                    String searchTopic = newSearch.getText().toString();
                    // Only spaces are encoded, so "war and peace" becomes "war+and+peace".
                    // Comparing this with encodedSearch stops the same query from running twice,
                    // as when onResume clicks again after a finished search.
                    String encodeSearch = searchTopic.replace(' ', '+');
                    if (searchable.equals("yes") && !searchTopic.isEmpty() && !encodedSearch.equals(encodeSearch)) {
                        // execute calls onPreExecute at once on this thread, so searchable is
                        // already "no" before this handler returns and a repeated click is
                        // ignored.
                        new GetBooks(MainActivity.this).execute(encodeSearch);
                        final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                } else {
                    // Forgetting the last query lets the same text search again once the
                    // connection returns.
                    encodedSearch = "";
                    // Results already shown stay while offline; the no-internet view appears only
                    // when the list is empty.
                    if (bookArrayList.size()>0) {
                        findViewById(R.id.empty_list).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.empty_list).setVisibility(View.GONE);
                        findViewById(R.id.no_internet).setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        checkInternetConnection();

        // This click does nothing new unless the query text changed or the last search failed.
        if (null != networkInfo && networkInfo.isConnected()) {
            final Button findBooks = findViewById(R.id.find_books);
            findBooks.performClick();
        } else {
            findViewById(R.id.empty_list).setVisibility(View.GONE);
            findViewById(R.id.no_internet).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        String myUrl = adapter.getItem(position).getmUrl();
        Uri webpage = Uri.parse(myUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // Starting the intent only when some app can handle it avoids an ActivityNotFoundException
        // for a link nothing can open.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    MyRecyclerViewAdapter adapter;

    public void checkInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, so callers test for null
        // before isConnected.
        networkInfo = cm.getActiveNetworkInfo();
    }

    /**
     * Runs one search: onPreExecute and onPostExecute run on the UI thread and doInBackground on a
     * worker. A WeakReference keeps a pending task from holding a destroyed activity, and each
     * phase stops if the activity is gone or finishing.
     */
    private static class GetBooks extends AsyncTask<String, Void, Void> {
        private WeakReference<MainActivity> activityReference;

        GetBooks(MainActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MainActivity activity = activityReference.get();

            if (activity == null || activity.isFinishing()) {
                return;
            }

            // Marks a search as running until onPostExecute or an error handler sets it back to
            // "yes".
            activity.searchable = "no";

            activity.search_topic = activity.searchBox.getText().toString();
            activity.encodedSearch = activity.search_topic.replace(' ', '+');


            // Cleared here, before doInBackground starts adding, so the previous search's books
            // are not mixed in.
            activity.bookArrayList.clear();

            activity.findViewById(R.id.empty_list).setVisibility(View.GONE);
            activity.findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(String... strings) {
            final MainActivity activity = activityReference.get();

            if (activity == null || activity.isFinishing()) {
                return null;
            }

            String topic = strings[0];
            HttpHandler httpHandler = new HttpHandler();
            // Making a request to url and getting response
            String url = System.getProperty("booksfinder.api", "https://www.googleapis.com/books/v1/volumes") + "?q=" + topic + "&maxResults=40";
            String jsonStr = httpHandler.makeServiceCall(url);

            if (jsonStr != null) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    JSONArray items = new JSONArray();

                    // isNull is also true for a missing key; returning here leaves the list empty,
                    // so onPostExecute shows the empty-list view.
                    if (jsonObject.isNull("items")) return null;
                    else items = jsonObject.getJSONArray("items");

                    for (int i = 0; i < items.length(); i++) {
                        JSONObject curItem = items.getJSONObject(i);
                        JSONObject volumeInfo = curItem.getJSONObject("volumeInfo");

                        String publishedDate;
                        if (volumeInfo.isNull("publishedDate"))
                            publishedDate = activity.getResources().getString(R.string.not_available);
                        else {
                            // Keeps only the year: "2004-05-12" gives "2004", and a bare "2004"
                            // stays the same.
                            String[] splitedDate = volumeInfo.getString("publishedDate").split("-");
                            publishedDate = splitedDate[0];
                        }
                        String pageCount;
                        if (volumeInfo.isNull("pageCount"))
                            pageCount = activity.getResources().getString(R.string.not_available);
                        else pageCount = String.valueOf(volumeInfo.getInt("pageCount"));

                        String publisher;
                        if (volumeInfo.isNull("publisher"))
                            publisher = activity.getResources().getString(R.string.not_available);
                        else publisher = volumeInfo.getString("publisher");

                        // title and, below, canonicalVolumeLink have no isNull check, so a missing
                        // one throws JSONException and ends the loop; books added before it remain
                        // and are still shown.
                        String title = volumeInfo.getString("title");

                        String authors;
                        if (volumeInfo.isNull("authors")) authors = activity.getResources().getString(R.string.not_available);
                        else {
                            JSONArray authorList = volumeInfo.getJSONArray("authors");
                            StringBuilder allAuthors = new StringBuilder();
                            authors = "";

                            // Joins names with ", " between them and none after the last: ["A",
                            // "B"] gives "A, B"; an empty array leaves authors as "".
                            for (int j = 0; j < authorList.length(); j++) {

                                allAuthors.append(authorList.getString(j));

                                authors = allAuthors.toString();

                                if (authorList.length() > 1 && j != authorList.length() - 1) {
                                    allAuthors.append(", ");
                                    authors = allAuthors.toString();
                                }
                            }
                        }

                        String givenUrl = volumeInfo.getString("canonicalVolumeLink");

                        String bookImageLink;

                        // "placeholder" is a marker the adapter checks so that it loads a bundled
                        // image instead of a URL.
                        if (volumeInfo.isNull("imageLinks")) bookImageLink = "placeholder";
                        else {
                            JSONObject imageLinks = volumeInfo.getJSONObject("imageLinks");
                            bookImageLink = imageLinks.getString("smallThumbnail");
                        }


                        // Labels from string resources are prefixed here, so each Book stores
                        // ready-to-show lines.
                        String authorLine = activity.getResources().getString(R.string.author) + authors;
                        String publisherLine = activity.getResources().getString(R.string.publisher) + publisher;
                        String dateLine = activity.getResources().getString(R.string.date) + publishedDate;
                        String pagesLine = activity.getResources().getString(R.string.page_count) + pageCount;


                        activity.bookArrayList.add(new Book(title, authorLine, publisherLine, dateLine, pagesLine, givenUrl, bookImageLink));
                    }
                } catch (final JSONException e) {
                    // The toast and resets run on the UI thread; clearing encodedSearch lets the
                    // same query be retried, and onPostExecute still runs afterwards.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.searchable = "yes";
                            activity.encodedSearch = "";
                            Toast.makeText(activity,
                                    "Json parsing error: " + e.getMessage(),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                }
            } else {
                // A null body means the request failed or threw; it is handled like a parse error.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.searchable = "yes";
                        activity.encodedSearch = "";
                        Toast.makeText(activity,
                                "Couldn't get data from server.",
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute (Void aVoid) {
            super.onPostExecute(aVoid);
            MainActivity activity = activityReference.get();

            if (activity == null || activity.isFinishing()) {
                return;
            }
            // Set up the RecyclerView
            RecyclerView recyclerView = activity.findViewById(R.id.bookRecyclerView);
            // A new layout manager is set each time, but the divider only when none exists, or
            // every search would stack another one.
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            DividerItemDecoration divider = new DividerItemDecoration(
                    recyclerView.getContext(),
                    DividerItemDecoration.VERTICAL);
            if (recyclerView.getItemDecorationCount() == 0) recyclerView.addItemDecoration(divider);
            // The adapter gets a copy, so the next onPreExecute clear does not empty the rows on
            // screen.
            activity.adapter = new MyRecyclerViewAdapter(activity, new ArrayList<>(activity.bookArrayList));
            activity.adapter.setClickListener(activity);
            recyclerView.setAdapter(activity.adapter);

            // The spinner hides either way; with no books, including after a failed fetch, the
            // empty-list view appears.
            if (activity.bookArrayList.size()>0) {
                activity.findViewById(R.id.loading_spinner).setVisibility(View.GONE);
                activity.findViewById(R.id.empty_list).setVisibility(View.GONE);
            } else {
                activity.findViewById(R.id.empty_list).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.loading_spinner).setVisibility(View.GONE);
            }

            // After a successful fetch, encodedSearch still holds this query, so searching again
            // with unchanged text does nothing.
            activity.searchable = "yes";

        }
    }
}
