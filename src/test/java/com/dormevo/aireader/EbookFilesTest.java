/*
 * Tests how the plugin moves files between the reader and other apps: importing a content URI into
 * the app's files, receiving a book through an ACTION_VIEW intent at launch and while running,
 * opening one of the app's files in another app's viewer, and the document picker. A test
 * ContentProvider under the authority "com.example.books" plays the other app and serves files
 * from a temporary folder that setup fills before each test. Each test drives the plugin through
 * Page, as the web page would, and reads the answers the bridge sends back.
 */
package com.dormevo.aireader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EbookFilesTest {
    /**
     * The book and the image get the same bytes, so only the name and the type the provider
     * reports tell them apart.
     */
    private static final byte[] BOOK = "PK epub bytes".getBytes(StandardCharsets.UTF_8);

    /** Another app's files, served under its own authority. */
    public static class BooksProvider extends ContentProvider {
        /**
         * Static so that the provider instance Robolectric creates reads the folder set in setup.
         */
        static File dir;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // One row holding only the display name, taken from the last path segment:
            // ".../moby.epub" gives "moby.epub".
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The type depends only on the path's ending: ".epub" gives application/epub+zip,
            // anything else image/png.
            return uri.getPath().endsWith(".epub") ? "application/epub+zip" : "image/png";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the same-named file in the folder read-only; an unknown name fails with
            // FileNotFoundException.
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * The tests never write through the provider, so the write methods change nothing.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void otherApp() throws Exception {
        // Each test gets a new temporary folder holding both files.
        BooksProvider.dir = Files.createTempDirectory("books").toFile();
        Files.write(new File(BooksProvider.dir, "moby.epub").toPath(), BOOK);
        Files.write(new File(BooksProvider.dir, "cover.png").toPath(), BOOK);
        // Registers the provider under its authority, so content URIs of that authority resolve
        // through the app's ContentResolver.
        Robolectric.setupContentProvider(BooksProvider.class, "com.example.books");
    }

    @Test
    public void importsAnEbookByUrl() throws Exception {
        Page page = new Page();
        // The content is copied to files/cache/open-file-imports under its display name, and the
        // answer gives the copy's file URI, the name and the provider's type.
        JSObject imported = page.call("openFile", Page.options("url", "content://com.example.books/moby.epub")).getJSObject("data");
        File copy = new File(page.activity.getFilesDir(), "cache/open-file-imports/moby.epub");
        assertArrayEquals(BOOK, Files.readAllBytes(copy.toPath()));
        assertEquals(Uri.fromFile(copy).toString(), imported.getString("uri"));
        assertEquals("moby.epub", imported.getString("name"));
        assertEquals("application/epub+zip", imported.getString("mimeType"));

        // The image is refused as an import, and a call with no url fails.
        assertFalse(page.call("openFile", Page.options("url", "content://com.example.books/cover.png")).getBoolean("success"));
        assertFalse(page.call("openFile", null).getBoolean("success"));
    }

    @Test
    public void anEbookOpenedFromAnotherAppReachesThePage() throws Exception {
        // The book starts the app: the page's first listener gets it.
        Page launched = new Page(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.example.books/moby.epub")));
        // The launch book is copied to the same place as an import by URL.
        File copy = new File(launched.activity.getFilesDir(), "cache/open-file-imports/moby.epub");
        // The listener is added only after the activity has started, yet the test expects its
        // first event to be the launch book.
        String atStart = launched.listen("openFile");
        assertEquals(Uri.fromFile(copy).toString(), launched.await(atStart).getJSObject("data").getString("uri"));
        // Exactly one event for the launch book.
        assertEquals(1, launched.answers(atStart).size());

        // The app runs already.
        Page page = new Page();
        String events = page.listen("openFile");
        // newIntent runs MainActivity.onNewIntent, which hands ACTION_VIEW intents to the plugin.
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.example.books/moby.epub")));
        List<JSObject> opened = page.answers(events);
        assertEquals(1, opened.size());
        assertEquals(Uri.fromFile(copy).toString(), opened.get(0).getJSObject("data").getString("uri"));
        // After the import the activity's intent data points at the local copy, not at the content
        // URI.
        assertEquals(Uri.fromFile(copy), page.activity.getIntent().getData());

        // The image is not taken as a book, so the event count stays at one.
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.example.books/cover.png")));
        assertEquals(1, page.answers(events).size());
    }

    @Test
    public void showsAFileInAnotherApp() throws Exception {
        Page page = new Page();
        // A file under files/books, which the expected URI below shows under the FileProvider's
        // "files" path.
        File cover = new File(page.activity.getFilesDir(), "books/cover.png");
        cover.getParentFile().mkdirs();
        Files.write(cover.toPath(), BOOK);
        JSObject url = Page.options("url", Uri.fromFile(cover).toString());
        // With no activity able to view the file, the call fails with this message.
        assertEquals("No app found to open this file", page.call("showFileInNativeApp", url).getJSObject("error").getString("message"));

        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.ViewActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/png");
        // Registers a viewer with a filter for image/png views, so the view intent now resolves.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
        assertTrue(page.call("showFileInNativeApp", url).getBoolean("success"));
        Intent view = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer gets a content URI from the app's FileProvider with read permission granted,
        // not the file URI the page passed.
        assertEquals(Uri.parse("content://com.dormevo.aireader.fileprovider/files/books/cover.png"), view.getData());
        assertEquals("image/png", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void picksFiles() throws Exception {
        Page page = new Page();
        // Posted without waiting, since the answer comes only once the picker returns a result.
        String picked = page.post("pickFiles", Page.options("types", new JSArray(Arrays.asList("text/csv"))));
        ShadowActivity.IntentForResult picker = nextPicker(page);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The page's text/csv is widened with its alternate CSV type.
        assertArrayEquals(new String[] {"text/csv", "text/comma-separated-values"}, picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Intent result = new Intent();
        // Several picks come back as ClipData; the answer lists each URI, in order, as its path.
        ClipData clip = ClipData.newRawUri("files", Uri.parse("content://com.example.books/a.csv"));
        clip.addItem(new ClipData.Item(Uri.parse("content://com.example.books/b.csv")));
        result.setClipData(clip);
        shadowOf(page.activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        org.json.JSONArray list = page.await(picked).getJSObject("data").getJSONArray("files");
        assertEquals(2, list.length());
        assertEquals("content://com.example.books/a.csv", list.getJSONObject(0).getString("path"));
        assertEquals("content://com.example.books/b.csv", list.getJSONObject(1).getString("path"));

        // Without options the picker still opens, and a cancel rejects with this code.
        String cancelled = page.post("pickFiles", null);
        shadowOf(page.activity).receiveResult(nextPicker(page).intent, Activity.RESULT_CANCELED, null);
        assertEquals("ERROR_PICK_FILE_CANCELED", page.await(cancelled).getJSObject("error").getString("message"));
    }

    /**
     * The picker is started off the test thread, so this polls up to 500 settles, each sleeping 10
     * ms, and answers null if none appears.
     */
    private static ShadowActivity.IntentForResult nextPicker(Page page) {
        ShadowActivity.IntentForResult picker = null;
        for (int i = 0; i < 500 && picker == null; i++) {
            Page.settle();
            picker = shadowOf(page.activity).getNextStartedActivityForResult();
        }
        return picker;
    }
}
