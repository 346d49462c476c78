/*
 * Connects JavaScript calls from the Capacitor bridge to native Android work. It imports ebook
 * files opened from other apps or by URL, opens files in external viewer apps, and runs the system
 * document picker while persisting read grants on the chosen URIs. Payment and login calls go to
 * helper classes. Callback ids are recorded in WeChatHandler before the work starts, so a later
 * result message can find the saved call. Server and speech calls pass straight to the objects
 * that load() creates, and the pause and resume callbacks keep the speech object's foreground flag
 * up to date.
 */
package com.garsadex.plugin.capacitor;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.garsadex.plugin.capacitor.alipay.AlipayHandler;
import com.garsadex.plugin.capacitor.fileserver.HttpFileServer;
import com.garsadex.plugin.capacitor.fileserver.IHttpFileServer;
import com.garsadex.plugin.capacitor.tts.ITextToSpeech;
import com.garsadex.plugin.capacitor.tts.TextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * Registered under the JS name "GarsadexCapacitor". Implements INotifyListeners so the TTS
 * instance can emit events through this plugin.
 */
@CapacitorPlugin(name = "GarsadexCapacitor")
public class GarsadexCapacitorPlugin extends Plugin implements INotifyListeners {
    /**
     * Log tag used by the android Log calls on the open-file path.
     */
    private static final String TAG = "GarsadexOpenFile";

    /**
     * Wraps the activity and does the real work for the pay, login, install-check and pixel-ratio
     * calls.
     */
    private GarsadexCapacitor implementation;

    /**
     * Both fields stay null until load() runs, so every call that delegates to them assumes the
     * plugin has loaded.
     */
    private IHttpFileServer httpFileServer;
    private ITextToSpeech iTextToSpeech;

    @Override
    public void load() {
        // The speech object is a process-wide instance built from the application context, so it
        // can outlive this activity, and it emits its events back through this plugin.
        implementation = new GarsadexCapacitor(this.getActivity());
        httpFileServer = new HttpFileServer(this.getActivity());
        iTextToSpeech = TextToSpeech.getInstance(this.getContext().getApplicationContext());
        iTextToSpeech.setNotifyListeners(this);
        iTextToSpeech.setAppInForeground(true);
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        if (iTextToSpeech != null) {
            iTextToSpeech.setAppInForeground(false);
        }
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        if (iTextToSpeech != null) {
            iTextToSpeech.setAppInForeground(true);
        }
    }

    @PluginMethod
    public void aliPay(PluginCall call) {
        // Saving the call keeps it alive after this method returns, so the handler can settle it
        // later.
        getBridge().saveCall(call);
        AlipayHandler handler = AlipayHandler.getAliPayHandler(getBridge());
        handler.execute(call);
    }

    @PluginMethod
    public void weChatPay(PluginCall call) {
        // The call is saved and its id recorded before the pay flow starts, so the handler's
        // result message can find it on the bridge.
        String callbackId = call.getCallbackId();
        getBridge().saveCall(call);
        WeChatHandler.initPayHandler(getBridge(), callbackId);
        implementation.weChatPay(call);
    }

    @PluginMethod
    public void loginWeChat(PluginCall call) {
        // Same order as the pay call: save, record the login id, then start the flow.
        String callbackId = call.getCallbackId();
        getBridge().saveCall(call);
        WeChatHandler.initLoginHandler(getBridge(), callbackId);
        implementation.loginWeChat(call);
    }

    @PluginMethod
    public void isWXAppInstalled(PluginCall call) {
        implementation.isWXAppInstalled(call);
    }

    @PluginMethod
    public void devicePixelRatio(PluginCall call) {
        getBridge().saveCall(call);
        implementation.devicePixelRatio(call);
    }

    @PluginMethod
    public void setSystemMenuDisabled(PluginCall call) {
        // Resolves immediately and changes nothing on Android.
        call.resolve();
    }

    @PluginMethod
    public void openFile(PluginCall call) {
        try {
            String url = call.getString("url");
            if (null != url && !url.isEmpty()) {
                // A null intent means no permission is taken from intent flags; the result is null
                // when the URI is not an ebook or the import fails.
                OpenFileResult result = processOpenFileUri(Uri.parse(url), null);
                if (result == null) {
                    call.reject("openFile failed to access source uri");
                    return;
                }

                JSObject obj = new JSObject();
                // The uri field is the decoded string of the imported URI, not the caller's
                // original url.
                obj.put("uri", result.filePath);
                obj.put("name", result.fileName);
                obj.put("mimeType", result.mimeType);
                call.resolve(obj);
            } else {
                call.reject("Missing 'url' parameter");
            }
        } catch (Exception e) {
            // Any exception, including one from the provider query, becomes a rejection carrying
            // its message.
            call.reject(e.getMessage());
        }
    }

    /**
     * Handles an ebook opened from another app: imports it and sends an "openFile" event to the listeners.
     */
    public boolean handleOpenFileIntent(Intent intent) {
        // Returns false so the caller knows the intent was not handled as an ebook open.
        if (intent == null || intent.getData() == null) {
            return false;
        }

        OpenFileResult result = processOpenFileUri(intent.getData(), intent);
        if (result == null) {
            return false;
        }

        // Putting the imported URI back on the activity intent means later reads of getIntent()
        // see the local copy instead of the other app's content URI.
        intent.setData(result.importedUri);
        getActivity().setIntent(intent);

        if (result.filePath.startsWith("content://")) {
            Log.e(TAG, "handleOpenFileIntent filePath still content://, sourceUri=" + result.sourceUri + ", importedUri=" + result.importedUri);
        }

        JSObject obj = new JSObject();
        obj.put("uri", result.filePath);
        obj.put("name", result.fileName);
        obj.put("mimeType", result.mimeType);
        // The final true keeps the event until a listener attaches, so a cold start that opens a
        // file still reaches JavaScript.
        notifyListeners("openFile", obj, true);

        // Runs after the event is sent; failures are ignored because the sender may not have
        // offered a persistable grant.
        takePersistableUriPermission(result.sourceUri);
        return true;
    }

    /**
     * Checks the permission, then the type, then imports. Example: a provider URI with no reported
     * type and display name "book.epub" passes on its extension and is copied to a file URI ending
     * in cache/open-file-imports/book.epub.
     */
    private OpenFileResult processOpenFileUri(Uri sourceUri, Intent sourceIntent) {
        if (sourceUri == null) {
            return null;
        }

        Log.i(TAG, "processOpenFileUri sourceUri=" + sourceUri + ", scheme=" + sourceUri.getScheme());
        ensureUriReadPermission(sourceIntent, sourceUri);
        String mimeType = getActivity().getContentResolver().getType(sourceUri);
        String fileName = getFileName(sourceUri);
        // Either test is enough, so a provider that reports no type still passes on the file name.
        boolean isEbook = isEbookMimeType(mimeType) || isEbookExtension(fileName);
        if (!isEbook) {
            return null;
        }

        Uri importedUri = importExternalFileToCache(sourceUri);
        Log.i(TAG, "processOpenFileUri importedUri=" + importedUri + ", scheme=" + (importedUri != null ? importedUri.getScheme() : "null"));
        // Both null and Uri.EMPTY count as failure, because the import step signals failure with
        // Uri.EMPTY.
        if (importedUri == null || Uri.EMPTY.equals(importedUri)) {
            Log.e(TAG, "processOpenFileUri importExternalFileToCache failed, sourceUri=" + sourceUri);
            return null;
        }

        // When the provider gave no type, the imported copy is resolved instead, which for a file
        // URI falls back to its extension.
        String resolvedMimeType = (mimeType == null || mimeType.isEmpty()) ? resolveMimeType(importedUri) : mimeType;
        return new OpenFileResult(
            sourceUri,
            importedUri,
            Uri.decode(importedUri.toString()),
            fileName,
            resolvedMimeType
        );
    }

    @PluginMethod
    public void showFileInNativeApp(PluginCall call) {
        try {
            String url = call.getString("url");
            if (null != url && !url.isEmpty()) {
                // File URIs become FileProvider content URIs, because other apps cannot be handed
                // a raw path to this app's private files.
                Uri openableUri = toOpenableUri(url);
                String mimeType = resolveMimeType(openableUri);

                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(openableUri, mimeType);
                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // For content URIs, read access is also granted explicitly to every app that can
                // handle the intent, in addition to the intent flag.
                if ("content".equalsIgnoreCase(openableUri.getScheme())) {
                    final List<ResolveInfo> handlerList = getActivity()
                        .getPackageManager()
                        .queryIntentActivities(viewIntent, 0)
                    ;
                    for (ResolveInfo resInfo : handlerList) {
                        getActivity().grantUriPermission(
                            resInfo.activityInfo.packageName,
                            openableUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                        );
                    }
                }

                // Rejecting here avoids the ActivityNotFoundException that startActivity throws
                // when no app matches.
                if (viewIntent.resolveActivity(getActivity().getPackageManager()) == null) {
                    call.reject("No app found to open this file");
                    return;
                }

                getActivity().startActivity(viewIntent);
                call.resolve();
            } else {
                call.reject("Missing 'url' parameter");
            }
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    /**
     * Returns non-file URIs, file URIs without a path, and paths that do not exist unchanged.
     * Otherwise it maps the file through this app's FileProvider.
     */
    private Uri toOpenableUri(String urlString) {
        Uri parsedUri = Uri.parse(urlString);
        String scheme = parsedUri.getScheme();
        if (scheme == null || !scheme.equalsIgnoreCase(ContentResolver.SCHEME_FILE)) {
            return parsedUri;
        }

        String path = parsedUri.getPath();
        if (path == null || path.isEmpty()) {
            return parsedUri;
        }

        // getPath is already decoded once; decoding again covers paths that arrive double-encoded,
        // and the raw path covers names that really contain a '%'.
        String decoded = Uri.decode(path);
        File target = new File(decoded);
        if (!target.exists()) {
            target = new File(path);
        }
        if (!target.exists()) {
            return parsedUri;
        }

        String authority = getContext().getPackageName() + ".fileprovider";
        // The authority must match a provider declared as packageName + ".fileprovider".
        // getUriForFile throws for files outside its configured roots, and showFileInNativeApp
        // turns that into a rejection.
        return FileProvider.getUriForFile(getContext(), authority, target);
    }

    /**
     * Copies a content:// file of another app into the app's internal files cache and returns its file:// URI.
     * Other URIs are returned unchanged; Uri.EMPTY is returned on failure.
     */
    private Uri importExternalFileToCache(Uri sourceUri) {
        if (sourceUri == null) {
            return Uri.EMPTY;
        }

        String scheme = sourceUri.getScheme();
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            return sourceUri;
        }

        String authority = sourceUri.getAuthority();
        // URIs served under this app's own package authority are used in place, without a copy.
        if (authority != null && authority.startsWith(getContext().getPackageName())) {
            return sourceUri;
        }

        String rawName = getFileName(sourceUri);
        if (rawName == null || rawName.trim().isEmpty()) {
            // A timestamp name keeps the copy writable when the provider gives no usable name.
            rawName = "imported_" + System.currentTimeMillis();
        }
        // Replaces each of \ / : * ? " < > | with an underscore, so "a/b:c.epub" becomes
        // "a_b_c.epub" and the name cannot leave the import directory.
        String safeName = rawName.replaceAll("[\\\\/:*?\"<>|]", "_");
        // The directory is under getFilesDir, not cacheDir, so the system's cache trimming does
        // not remove imported books.
        File importDir = new File(getContext().getFilesDir(), "cache/open-file-imports");
        if (!importDir.exists() && !importDir.mkdirs()) {
            return Uri.EMPTY;
        }

        // Opening without append means a later import with the same name overwrites the earlier
        // copy.
        File outFile = new File(importDir, safeName);
        try (
            InputStream inputStream = getContext().getContentResolver().openInputStream(sourceUri);
            FileOutputStream outputStream = new FileOutputStream(outFile, false)
        ) {
            // openInputStream can return null for some providers, and that is treated as failure.
            if (inputStream == null) {
                return Uri.EMPTY;
            }

            byte[] buffer = new byte[16 * 1024];
            int len;
            // read returns -1 at end of stream, which ends the loop; with a 16 KiB buffer it never
            // returns 0.
            while ((len = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
            return Uri.fromFile(outFile);
        } catch (Exception e) {
            // Any I/O or permission error maps to Uri.EMPTY, which processOpenFileUri checks for.
            return Uri.EMPTY;
        }
    }

    /**
     * Takes only the grants that the sending app put on the intent flags; with a null intent, as
     * from openFile, it does nothing. Each step swallows its own failure so the import can still
     * be tried.
     */
    private void ensureUriReadPermission(Intent intent, Uri uri) {
        if (intent == null || uri == null) {
            return;
        }

        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                getActivity().grantUriPermission(
                    getContext().getPackageName(),
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                );
            } catch (Exception ignore) {
            }
        }

        // A persistable grant can be taken only when the sender offered one.
        if ((flags & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0) {
            try {
                getActivity().getContentResolver().takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                );
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Comparing string forms skips URIs that are already persisted, so the grant is not requested
     * twice.
     */
    private void takePersistableUriPermission(Uri uri) {
        if (uri == null) {
            return;
        }

        try {
            List<UriPermission> list = getActivity().getContentResolver().getPersistedUriPermissions();
            for (UriPermission permission : list) {
                if (uri.toString().equals(permission.getUri().toString())) {
                    return;
                }
            }
            getActivity().getContentResolver().takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            );
        } catch (Exception ignore) {
        }
    }

    private boolean isEbookMimeType(String mimeType) {
        if (mimeType == null) {
            return false;
        }

        // Prefix matching lets parameterised types match, so "application/epub+zip" passes through
        // "application/epub"; plain text and XML types are also accepted.
        return mimeType.startsWith("application/epub")
            || mimeType.startsWith("application/pdf")
            || mimeType.startsWith("application/x-mobipocket")
            || mimeType.startsWith("application/x-mobi8")
            || mimeType.startsWith("application/vnd.amazon")
            || mimeType.startsWith("application/x-azw3")
            || mimeType.startsWith("application/azw3")
            || mimeType.startsWith("application/fb2")
            || mimeType.startsWith("text/xml")
            || mimeType.startsWith("application/x-fictionbook")
            || mimeType.startsWith("text/plain")
            ;
    }

    private boolean isEbookExtension(String fileName) {
        if (fileName == null) {
            return false;
        }

        // Locale.US keeps lower-casing stable across device locales, so "BOOK.EPUB" matches
        // ".epub".
        String lower = fileName.toLowerCase(Locale.US);
        return lower.endsWith(".epub")
            || lower.endsWith(".pdf")
            || lower.endsWith(".mobi")
            || lower.endsWith(".azw3")
            || lower.endsWith(".fb2")
            || lower.endsWith(".txt")
            ;
    }

    /**
     * Prefers the provider's display name. Without one it falls back to the last path segment, and
     * then to the whole URI string.
     */
    private String getFileName(Uri uri) {
        if (uri == null) {
            return "unknown";
        }

        String fileName = "unknown";
        try (Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0) {
                    fileName = cursor.getString(nameIndex);
                }
            }
        }

        // The "unknown" sentinel also catches a provider whose display name is literally
        // "unknown", which then falls back the same way.
        if ("unknown".equals(fileName)) {
            String lastSegment = uri.getLastPathSegment();
            return lastSegment != null && !lastSegment.isEmpty() ? lastSegment : uri.toString();
        }

        return fileName;
    }

    private String resolveMimeType(Uri uri) {
        String mimeType = getActivity().getContentResolver().getType(uri);
        if (null != mimeType && !mimeType.isEmpty()) {
            return mimeType;
        }

        String lastPathSegment = uri.getLastPathSegment();
        String extension = null;
        if (lastPathSegment != null) {
            int index = lastPathSegment.lastIndexOf('.');
            // The upper bound rejects a trailing dot, so "name." yields no extension and the
            // URL-based lookup is tried.
            if (index >= 0 && index < lastPathSegment.length() - 1) {
                extension = lastPathSegment.substring(index + 1);
            }
        }

        if (null == extension || extension.isEmpty()) {
            extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        }

        if (null != extension && !extension.isEmpty()) {
            String normalizedExtension = extension.toLowerCase(Locale.US);
            String resolved = MimeTypeMap.getSingleton().getMimeTypeFromExtension(normalizedExtension);
            if (null != resolved && !resolved.isEmpty()) {
                return resolved;
            }
        }

        return "*/*";
    }

    /**
     * Carries the import result: sourceUri is used for persisting permission, importedUri replaces
     * the intent data, and filePath, fileName and mimeType go to JavaScript.
     */
    private static class OpenFileResult {
        private final Uri sourceUri;
        private final Uri importedUri;
        private final String filePath;
        private final String fileName;
        private final String mimeType;

        private OpenFileResult(Uri sourceUri, Uri importedUri, String filePath, String fileName, String mimeType) {
            this.sourceUri = sourceUri;
            this.importedUri = importedUri;
            this.filePath = filePath;
            this.fileName = fileName;
            this.mimeType = mimeType;
        }
    }

    @PluginMethod
    public void pickFiles(PluginCall call) {
        try {
            // Multiple selection is allowed only when limit is 0, its default; any other value,
            // such as 5, gives a single pick.
            int limit = call.getInt("limit", 0);
            String[] types = parseTypesOption(call.getArray("types", null));

            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            // The wildcard type admits everything; the EXTRA_MIME_TYPES list, when given, narrows
            // the picker.
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit == 0);
            if (types != null && types.length > 0) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
            }
            // The result is routed by name to the @ActivityCallback method pickFilesResult.
            startActivityForResult(call, intent, "pickFilesResult");
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    /**
     * Returns null when the option is missing or fails to parse, which leaves the picker
     * unfiltered. Entries are assumed to be strings; a non-string entry throws in toArray, and
     * pickFiles turns that into a rejection.
     */
    private String[] parseTypesOption(JSArray typesArray) {
        if (typesArray == null) {
            return null;
        }
        try {
            List<Object> types = typesArray.toList();
            if (types.contains("text/csv")) {
                // Adds the alternate CSV type, so files reported that way also pass a "text/csv"
                // filter.
                types.add("text/comma-separated-values");
            }
            return ((List<String>) (List) types).toArray(new String[0]);
        } catch (JSONException e) {
            Logger.error("parseTypesOption failed.", e);
            return null;
        }
    }

    @ActivityCallback
    private void pickFilesResult(PluginCall call, ActivityResult result) {
        if (call != null) {
            try {
                boolean readData = call.getBoolean("readData", false);
                // A cancel and any other non-OK code reject with different fixed messages, so
                // JavaScript can tell them apart.
                switch (result.getResultCode()) {
                    case Activity.RESULT_OK:
                        call.resolve(createPickFilesResult(result.getData(), readData));
                        break;
                    case Activity.RESULT_CANCELED:
                        call.reject("ERROR_PICK_FILE_CANCELED");
                        break;
                    default:
                        call.reject("ERROR_PICK_FILE_FAILED");
                        break;
                }
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        }
    }

    /**
     * Gathers URIs from one of three places and returns them as {files: [{path}]}. A null intent
     * gives an empty list.
     */
    private JSObject createPickFilesResult(Intent data, boolean readData) {
        JSObject result = new JSObject();
        List<JSObject> resultList = new ArrayList<>();
        if (data == null) {
            result.put("files", JSArray.from(resultList.toArray()));
            return result;
        }

        List<Uri> uris = new ArrayList<>();
        ClipData clipData = data.getClipData();
        // Some pickers return the selection only as a "selectedItems" parcelable list, with no
        // clip data and no data URI.
        if (clipData == null && data.getData() == null && data.getExtras() != null) {
            Bundle extras = data.getExtras();
            if (extras.containsKey("selectedItems")) {
                ArrayList<Parcelable> items = extras.getParcelableArrayList("selectedItems");
                if (items != null) {
                    for (Parcelable item : items) {
                        if (item instanceof Uri) {
                            uris.add((Uri) item);
                        }
                    }
                }
            }
        } else if (data.getClipData() == null) {
            uris.add(data.getData());
        } else {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
        }

        for (int i = 0; i < uris.size(); i++) {
            Uri uri = uris.get(i);
            if (uri != null) {
                JSObject fileResult = new JSObject();
                fileResult.put("path", uri.toString());
                resultList.add(fileResult);
            }
        }

        // Persisting read grants lets the returned URIs be reopened in later sessions, not just
        // while this picker result is fresh.
        takePersistableUriPermission(uris);
        result.put("files", JSArray.from(resultList.toArray()));
        return result;
    }

    /**
     * Reads the persisted list once up front. The first exception ends the loop silently, so later
     * URIs in the list are left without a persisted grant.
     */
    private void takePersistableUriPermission(List<Uri> uris) {
        try {
            List<UriPermission> list = getActivity().getContentResolver().getPersistedUriPermissions();
            List<String> existsUriList = new ArrayList<>();
            for (UriPermission item : list) {
                existsUriList.add(item.getUri().toString());
            }

            for (Uri uri : uris) {
                if (existsUriList.contains(uri.toString())) {
                    continue;
                }

                getActivity().getContentResolver().takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                );
            }
        } catch (Exception ignored) {
        }
    }

    @PluginMethod()
    public void startServer(PluginCall call) {
        // The server methods pass the call through unchanged; the server object settles it.
        httpFileServer.startServer(call);
    }

    @PluginMethod
    public void stopServer(PluginCall call) {
        httpFileServer.stopServer(call);
    }

    @PluginMethod
    public void readFileChunk(PluginCall call) {
        httpFileServer.readFileChunk(call);
    }

    @PluginMethod
    public void isServerRunning(PluginCall call) {
        httpFileServer.isServerRunning(call);
    }

    @PluginMethod
    public void ttsProviderInitialize(PluginCall call) {
        // The speech methods pass straight to the shared speech instance, which settles each call.
        iTextToSpeech.ttsProviderInitialize(call);
    }

    @PluginMethod
    public void ttsGetVoices(PluginCall call) {
        iTextToSpeech.ttsGetVoices(call);
    }

    @PluginMethod
    public void ttsSetSettings(PluginCall call) {
        iTextToSpeech.ttsSetSettings(call);
    }

    @PluginMethod
    public void ttsChangeProviderOptions(PluginCall call) {
        iTextToSpeech.ttsChangeProviderOptions(call);
    }

    @PluginMethod
    public void ttsPlayerSetMetaData(PluginCall call) {
        iTextToSpeech.ttsPlayerSetMetaData(call);
    }

    @PluginMethod
    public void ttsPlayerStartPlay(PluginCall call) {
        iTextToSpeech.ttsPlayerStartPlay(call);
    }

    @PluginMethod
    public void ttsPlayerAction(PluginCall call) {
        iTextToSpeech.ttsPlayerAction(call);
    }

    @PluginMethod
    public void ttsPlayerGetState(PluginCall call) {
        iTextToSpeech.ttsPlayerGetState(call);
    }

    @PluginMethod
    public void ttsProviderDispose(PluginCall call) {
        // Resolves without touching the speech instance; ttsPlayerDispose does the same, and only
        // ttsDispose forwards.
        call.resolve();
    }

    @PluginMethod
    public void resetTextAudios(PluginCall call) {
        iTextToSpeech.resetTextAudios(call);
    }

    @PluginMethod
    public void ttsPlayerDispose(PluginCall call) {
        call.resolve();
    }

    @PluginMethod
    public void ttsDispose(PluginCall call) {
        iTextToSpeech.ttsDispose(call);
    }

    @Override
    public void notifyListeners(String eventName, JSObject data) {
        // This public override and hasListeners below expose the base plugin's event methods, so
        // the speech object can emit events and check for listeners through INotifyListeners.
        super.notifyListeners(eventName, data);
    }

    @Override
    public boolean hasListeners(String eventName) {
        return super.hasListeners(eventName);
    }
}
