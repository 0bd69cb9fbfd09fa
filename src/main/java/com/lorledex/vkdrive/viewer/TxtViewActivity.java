/*
 * Shows a text document in a scrolling text view, read either from a path under external storage
 * or from the document's URL. onCreate builds the toolbar and a progress overlay, then reads a
 * DocumentItem from the intent extras and, only when it carries a document, shows its title and
 * starts LoadTextAsync. The task reads the text line by line on a background thread and reports
 * progress against the known length. onPostExecute then hides the overlay and shows the text, or a
 * toast when the result is null. Both the up button and back call close().
 */
package com.lorledex.vkdrive.viewer;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorledex.vkdrive.R;
import com.lorledex.vkdrive.data.DocumentItem;
import com.lorledex.vkdrive.ui.CircularActivity;
import com.lorledex.vkdrive.view.CircleProgressBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class TxtViewActivity extends CircularActivity {
    private CircleProgressBar _progress;
    private View _progressView;
    private TextView _text;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_txt_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setSubtitle("");

        _text = findViewById(R.id.text);
        // Makes link spans in the text respond to taps instead of only scrolling the view.
        _text.setMovementMethod(LinkMovementMethod.getInstance());
        _progress = findViewById(R.id.progressCircle);
        _progress.setProgress(0);
        _progressView = findViewById(R.id.progressView);
        // The overlay shows from the start and is hidden only in onPostExecute, so if the extra is
        // missing no load starts and the overlay stays shown.
        _progressView.setVisibility(View.VISIBLE);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            DocumentItem d = extras.getParcelable("extra_doc");
            // Both the item and its doc are needed, because the title, and for remote items the
            // URL, come from getDoc().
            if(d != null && d.getDoc() != null) {
                getSupportActionBar().setTitle(d.getDoc().title);
                getSupportActionBar().setDisplayShowTitleEnabled(true);
                loadData(d);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                close();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void loadData(DocumentItem d) {
        // AsyncTask.execute runs tasks one at a time on the serial executor, and each call starts
        // a new task.
        new LoadTextAsync().execute(d);
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private class LoadTextAsync extends AsyncTask<DocumentItem, Integer, String> {

        @Override
        protected String doInBackground(DocumentItem... params) {
            DocumentItem d = params[0];
            StringBuilder builder = new StringBuilder();
            BufferedReader in = null;

            // Stays 0 when no size can be found, and onProgressUpdate then skips the update.
            int lengthOfFile = 0;

            if(d.isLocal()) {
                // getPath() is relative to the storage root, with or without a leading separator.
                File file = new File(Environment.getExternalStorageDirectory(), d.getPath());

                // File.length() is 0 for a missing file; the long is cast to int for
                // publishProgress.
                lengthOfFile = (int) file.length();

                try {
                    in = new BufferedReader(new FileReader(file));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                URL url = null;
                try {
                    url = new URL(d.getDoc().url);
                    URLConnection connection = url.openConnection();
                    connection.setUseCaches(false);
                    // Returns -1 when the server sends no length.
                    lengthOfFile = connection.getContentLength();

                    in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if(in != null) {
                try {
                    while (true) {
                        String line = in.readLine();
                        if (line == null)
                            break;
                        // A newline goes before every line, so the result starts with one and
                        // every line ending becomes '\n'; for example "a\r\nb" becomes "\na\nb".
                        builder.append('\n');
                        builder.append(line);
                        // Sends the builder's length in chars, counting the added newlines,
                        // together with the length from the file or the header.
                        publishProgress(builder.length(), lengthOfFile);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Text cut short by a read error is reported, not shown as the document.
                    return null;
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // A document that could not be opened is reported, not shown as empty.
                return null;
            }

            return builder.toString();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Example: 250 of 1000 gives 25. An unknown length (-1) leaves the bar as it is.
            if(values[1] <= 0)
                return;
            // Integer percent, rounded down, taken from the two values sent by publishProgress.
            int progress = values[0] * 100 / values[1];
            _progress.setProgress(progress);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The overlay is hidden after both success and failure.
            _progressView.setVisibility(View.GONE);
            if(s == null)
                Toast.makeText(TxtViewActivity.this, R.string.error_load_document, Toast.LENGTH_LONG).show();
            // A null result leaves the view empty, because TextView shows null as empty text.
            _text.setText(s);
        }
    }
}
