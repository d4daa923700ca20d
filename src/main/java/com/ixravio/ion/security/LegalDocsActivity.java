/*
 * Shows either the license agreement or the acknowledgements as formatted text built from JSON
 * files in the app's assets, and can also open the patents page in a Custom Tab. The static entry
 * points pass a screen title and two asset file names as intent extras. onCreate reads them, shows
 * a progress dialog and starts LoadHTMLTask on a background thread. The task calls loadDocument,
 * which joins the sections of the app file and then the platform file into one HTML string. It
 * parses that string into styled text and posts it to the main thread, where it is set on the
 * TextView and the progress dialog is hidden.
 */
package com.ixravio.ion.security;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.text.HtmlCompat;

import com.ixravio.android.ion.R;
import com.ixravio.ion.gson.IonModel;
import com.ixravio.ion.log.Logger;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LegalDocsActivity extends IonActivity {

    private static final String NAMESPACE = LegalDocsActivity.class.getName();
    private static final String SCREEN_NAME_EXTRA = NAMESPACE + ".SCREEN_NAME_EXTRA";
    private static final String PLATFORM_FILE_NAME_EXTRA = NAMESPACE + ".PLATFORM_FILE_NAME_EXTRA";
    private static final String APP_FILE_NAME_EXTRA = NAMESPACE + ".APP_FILE_NAME_EXTRA";
    private static final String PLATFORM_LICENSE_AGREEMENT_FILE_NAME = "platform_license_agreement.json";
    private static final String APP_LICENSE_AGREEMENT_FILE_NAME = "app_license_agreement.json";
    private static final String PLATFORM_ACKNOWLEDGEMENTS_FILE_NAME = "platform_acknowledgements.json";
    private static final String APP_ACKNOWLEDGEMENTS_FILE_NAME = "app_acknowledgements.json";
    /**
     * Each section is rendered as a bold title, a line break, the body, and then two line breaks
     * before the next section.
     */
    private static final String HTML_TITLE_OPEN = "<strong>";
    private static final String HTML_TITLE_END = "</strong><br/>";
    private static final String HTML_BODY_END = "<br/><br/>";
    private static final String TAG = LegalDocsActivity.class.getSimpleName();
    private static final String IXRAVIO_PATENTS_URL = "https://www.ixravio.com/about/innovations-patents/";
    private LoadHTMLTask loadHTMLAsyncTask;
    private String platformFileName;
    private String appFileName;

    public static void showLicenseAgreement(final Context context) {
        start(context, context.getString(R.string.license_agreement), PLATFORM_LICENSE_AGREEMENT_FILE_NAME, APP_LICENSE_AGREEMENT_FILE_NAME);
    }

    public static void showAcknowledgements(final Context context) {
        start(context, context.getString(R.string.acknowledgements), PLATFORM_ACKNOWLEDGEMENTS_FILE_NAME, APP_ACKNOWLEDGEMENTS_FILE_NAME);
    }

    /**
     * The patents page opens in a Custom Tab rather than in this activity, so no asset file is
     * involved.
     */
    public static void showPatents(final Context context) {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();

        customTabsIntent.launchUrl(context, Uri.parse(IXRAVIO_PATENTS_URL));
    }

    /**
     * The extras set here are read back in onCreate; the two file names decide which assets
     * loadDocument looks for.
     */
    private static void start(final Context context, final String screenName, final String platformFileName, final String appFileName) {
        final Intent intent = new Intent(context, LegalDocsActivity.class);
        intent.putExtra(SCREEN_NAME_EXTRA, screenName);
        intent.putExtra(PLATFORM_FILE_NAME_EXTRA, platformFileName);
        intent.putExtra(APP_FILE_NAME_EXTRA, appFileName);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_legal_docs);

        // If there is no intent, the title stays empty. If the intent lacks the title extra,
        // getStringExtra returns null and the action bar is given null.
        String title = "";

        Intent intent = getIntent();
        if (intent != null) {
            platformFileName = intent.getStringExtra(PLATFORM_FILE_NAME_EXTRA);
            appFileName = intent.getStringExtra(APP_FILE_NAME_EXTRA);
            title = intent.getStringExtra(SCREEN_NAME_EXTRA);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(android.R.color.transparent);
            actionBar.setTitle(title);
        }

        // Only LoadHTMLTask.onPostExecute hides this dialog, and only when both the activity and
        // the TextView still exist.
        dialogs.showProgressDialog();

        // The TextView is passed in here because the task holds only weak references and cannot
        // look the view up itself.
        loadHTMLAsyncTask = new LoadHTMLTask(this, findViewById(R.id.ala_txvw));
        loadHTMLAsyncTask.execute();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The Up arrow just closes this screen instead of navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the specified legal document and returns it formatted as HTML.
     *
     * @return the html formatted legal document
     */
    String loadDocument() {
        // This runs on LoadHTMLTask's executor thread, not on the main thread.
        final StringBuilder htmlString = new StringBuilder("<html><body>");
        try {
            // Only the root of the assets folder is listed. A name that is not found there is
            // skipped without an error, so if neither file exists the result is an empty HTML
            // body.
            final String[] assetNames = getResources().getAssets().list("");
            if (assetNames != null) {
                final List<String> availableAssets = Arrays.asList(assetNames);
                // The app document is placed before the platform document.
                if (availableAssets.contains(appFileName)) {
                    addContent(appFileName, htmlString);
                }
                if (availableAssets.contains(platformFileName)) {
                    addContent(platformFileName, htmlString);
                }
            }
        } catch (final IOException e) {
            Logger.e(TAG, "IOException when reading legal document from assets", e);
            // The checked exception is rethrown as unchecked on the executor thread. LoadHTMLTask
            // does not catch it, so no result is posted and the progress dialog stays visible.
            throw new RuntimeException("IOException when reading legal document from assets", e);
        }
        htmlString.append("</body></html>");
        // HTML rendering collapses newlines, so each newline in the decoded text becomes a break
        // tag. For example, a body of "a\nb" becomes "a<br>b".
        return htmlString.toString().replaceAll("\\n", "<br>");
    }

    private void addContent(final String fileName, final StringBuilder htmlString) throws IOException {
        final InputStream assetData = getAssets().open(fileName);
        // The delimiter "\\A" matches only at the start of input, so next() returns the whole
        // stream as a single token. On an empty file next() throws NoSuchElementException.
        final Scanner s = new Scanner(assetData, "UTF-8").useDelimiter("\\A");
        String fileContent = s.next();
        assetData.close();
        Gson gson = new Gson();
        // The JSON must be an object with a "sections" array of title and body objects. If
        // "sections" is missing, the list stays null and the loop below throws a
        // NullPointerException.
        Content content = gson.fromJson(fileContent, Content.class);
        for (Section section : content.sections) {
            // A missing title or body is appended as the text "null", because StringBuilder
            // appends null that way.
            htmlString.append(HTML_TITLE_OPEN).append(section.title).append(HTML_TITLE_END);
            htmlString.append(section.body).append(HTML_BODY_END);
        }
    }

    private static class LoadHTMLTask implements Runnable {

        /**
         * Both references are weak, so a queued or running task does not keep a closed activity or
         * its views in memory.
         */
        private WeakReference<LegalDocsActivity> context;
        private WeakReference<TextView> textView;

        LoadHTMLTask(LegalDocsActivity context, TextView textView) {
            this.context = new WeakReference<>(context);
            this.textView = new WeakReference<>(textView);
        }

        protected void execute() {
            // Every call creates a new single-thread executor, shut down once this task has run.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(this);
            executor.shutdown();
        }

        @Override
        public void run() {
            // If the activity has already been collected, the task falls back to empty text and
            // skips the file reading.
            Spanned htmlString = new SpannableString("");
            LegalDocsActivity activity = context.get();

            if (activity != null) {
                // Reading the assets and parsing the HTML both happen off the main thread.
                htmlString = HtmlCompat.fromHtml(activity.loadDocument(), HtmlCompat.FROM_HTML_MODE_LEGACY);
            } else {
                Logger.i(TAG, "Unable to get activity to load HTML content");
            }
            Spanned finalHtmlString = htmlString;

            // The result is posted to the main looper because views may only be changed on the
            // main thread.
            new Handler(Looper.getMainLooper()).post(() -> onPostExecute(finalHtmlString));

        }

        protected void onPostExecute(Spanned htmlString) {
            LegalDocsActivity activity = context.get();
            TextView view = textView.get();
            // If either reference has been cleared, nothing is updated and the dialog is left as
            // it is.
            if (activity != null && view != null) {
                Logger.i(TAG, "Loading Legal Docs HTML Content");
                view.setText(htmlString);
                activity.dialogs.hideProgressDialog();
            }
        }
    }

    /**
     * Gson fills these fields by name, so the field names must match the JSON keys: sections,
     * title and body.
     */
    private static class Content extends IonModel {
        List<Section> sections;
    }

    private static class Section extends IonModel {
        String title;
        String body;
    }
}
