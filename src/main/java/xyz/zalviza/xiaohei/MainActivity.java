/*
 * Hosts the app's bundled web UI in a locked-down WebView and gives the page a small JavaScript
 * bridge, named Android, for native work. Pages are served only from the packaged assets, and all
 * other navigation and requests are refused. Bridge calls hop to the UI thread. Calls that need a
 * system picker start an activity, and onActivityResult dispatches the result by request code: it
 * writes a file, reports documents back to the page through evaluateJavascript, or retries the
 * overlay toggle. Update checks and settings imports run on one background executor and post their
 * results back to the UI thread.
 */
package xyz.zalviza.xiaohei;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Opened directly by openAdminLogin, so it skips the host check in openExternal.
     */
    private static final String ADMIN_LOGIN_URL = "https://chat.xiaohei-pet.example/support-admin/";
    private static final String ASSET_HOST = "appassets.androidplatform.net";
    private static final String ASSET_PATH = "/assets/www/";
    /**
     * Entry page on the virtual asset host, which shouldInterceptRequest maps to
     * assets/www/index.html inside the APK.
     */
    private static final String APP_UI = "https://" + ASSET_HOST + ASSET_PATH + "index.html";
    /**
     * Minimum gap between automatic update checks is 86,400,000 ms, one day; manual checks ignore
     * it.
     */
    private static final long CHECK_INTERVAL_MS = 24L * 60L * 60L * 1000L;
    /**
     * Request codes only need to be distinct, since onActivityResult dispatches on them.
     */
    private static final int OVERLAY_PERMISSION = 74;
    private static final int WEB_FILE = 73;
    private static final int SELECT_DOCUMENT = 71;
    private static final int EXPORT_PROFILE = 72;
    private static final int IMPORT_PROFILE = 75;
    private static final String UPDATE_PATH = "/api/mobile/android/latest.json";
    private WebView webView;
    /**
     * Page file-input callback still waiting on a picker; it must be answered exactly once, so it
     * is nulled whenever it receives a value.
     */
    private ValueCallback<Uri[]> fileRequest;
    /**
     * True between onResume and onPause; background results use it to avoid toasts and dialogs
     * while the activity is not in front.
     */
    private boolean active;
    /**
     * JSON waiting for a destination from the create-document picker; it is saved in instance
     * state so it survives recreation while the picker is open.
     */
    private String pendingExport;
    /**
     * Prevents overlapping checks; it is set and cleared only on the UI thread, and cleared
     * whichever way the request ends.
     */
    private boolean checkingUpdate;
    /**
     * A single worker, so update checks and imports run one at a time off the UI thread.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself hourly while resumed; the one-day gate in checkUpdate decides whether a
     * request is actually made.
     */
    private final Runnable automaticCheck = new Runnable() {
        @Override public void run() {
            checkUpdate(false);
            main.postDelayed(this, 60L * 60L * 1000L);
        }
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (state != null) pendingExport = state.getString("pendingExport");
        webView = new WebView(this);
        webView.setBackgroundColor(0xFFF4F6ED);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowContentAccess(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.addJavascriptInterface(new NativeActions(), "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation, so the page never leaves the asset host,
                // and nothing is opened elsewhere instead.
                return !isLocalAsset(request.getUrl());
            }

            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Every request outside the asset path, network requests included, gets an empty
                // 404 instead of being fetched.
                if (!isLocalAsset(uri)) return missingAsset();
                // Strips /assets/ to get a name relative to the APK assets; for example,
                // /assets/www/app.js becomes www/app.js, with extension js.
                String name = uri.getPath().substring("/assets/".length());
                int dot = name.lastIndexOf('.');
                String ext = dot >= 0 ? name.substring(dot + 1) : "";
                // js and mjs are forced to text/javascript; other extensions use the platform map.
                // Only text types and JSON get UTF-8, and unknown extensions fall back to
                // octet-stream.
                String mime = "js".equals(ext) || "mjs".equals(ext) ? "text/javascript" : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                boolean text = mime != null && (mime.startsWith("text/") || mime.equals("application/json"));
                if (mime == null) mime = "application/octet-stream";
                try {
                    return new WebResourceResponse(mime, text ? "UTF-8" : null, getAssets().open(name));
                } catch (IOException missing) {
                    return missingAsset();
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A new chooser replaces the old one, and the old callback is answered with null,
                // because WebView expects every callback to get a value.
                if (fileRequest != null) fileRequest.onReceiveValue(null);
                try {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("application/json");
                    fileRequest = callback;
                    startActivityForResult(intent, WEB_FILE);
                } catch (ActivityNotFoundException missing) {
                    fileRequest = null;
                    callback.onReceiveValue(null);
                }
                return true;
            }
        });
        setContentView(webView);
        webView.loadUrl(APP_UI);
    }

    private static boolean isLocalAsset(Uri uri) {
        // Accepts only https on the virtual host, with no user info and no explicit port, under
        // /assets/www/. Backslashes and . or .. segments are rejected so the derived asset name
        // cannot leave the www folder.
        if (!"https".equals(uri.getScheme()) || !ASSET_HOST.equals(uri.getHost()) ||
                uri.getUserInfo() != null || uri.getPort() != -1) return false;
        String path = uri.getPath();
        if (path == null || !path.startsWith(ASSET_PATH) || path.indexOf('\\') >= 0) return false;
        for (String part : path.split("/")) if ("..".equals(part) || ".".equals(part)) return false;
        return true;
    }

    private static WebResourceResponse missingAsset() {
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    @Override protected void onResume() {
        super.onResume();
        active = true;
        main.postDelayed(automaticCheck, 1800L);
        ChatNoticeJob.schedule(this);
    }

    @Override protected void onPause() {
        active = false;
        // Stops the hourly loop; a check already in flight still finishes, but with active false
        // it shows nothing.
        main.removeCallbacks(automaticCheck);
        super.onPause();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("pendingExport", pendingExport);
    }

    @Override protected void onDestroy() {
        // Cancels a pending page file chooser so the page is not left waiting.
        if (fileRequest != null) fileRequest.onReceiveValue(null);
        if (webView != null) {
            webView.removeJavascriptInterface("Android");
            webView.destroy();
            webView = null;
        }
        // Interrupts any running import or check; their UI-thread callbacks test webView or active
        // before touching the UI.
        io.shutdownNow();
        super.onDestroy();
    }

    private void checkUpdate(final boolean manual) {
        if (checkingUpdate) return;
        final SharedPreferences preferences = getSharedPreferences("mobile_updates", MODE_PRIVATE);
        // Automatic checks return early when the last recorded check is less than a day old; a
        // manual check always contacts the server.
        if (!manual && System.currentTimeMillis() - preferences.getLong("checked_at", 0L) < CHECK_INTERVAL_MS) return;
        checkingUpdate = true;
        if (manual) toast("正在检查更新…");
        io.execute(() -> {
            try {
                JSONObject latest = MobileApi.get(UPDATE_PATH, null);
                int code = latest.getInt("versionCode");
                String version = latest.getString("version");
                String notes = latest.optString("notes");
                String download = latest.getString("downloadUrl");
                // The record is rejected unless version is three dotted numbers, code is positive,
                // and downloadUrl is exactly /download/android/ plus that version, for example
                // 1.2.0 with /download/android/1.2.0.
                if (!version.matches("[0-9]+\\.[0-9]+\\.[0-9]+") || code <= 0 ||
                        !download.equals("/download/android/" + version)) {
                    throw new IOException("更新记录无效。");
                }
                // A code no higher than VERSION_CODE is not newer, so the check time is recorded at
                // once on the worker thread. For a newer version, the time is recorded only when the
                // dialog is actually shown, so a result that arrives while paused is retried on the
                // next resume.
                if (code <= BuildConfig.VERSION_CODE) {
                    preferences.edit().putLong("checked_at", System.currentTimeMillis()).apply();
                }
                runOnUiThread(() -> {
                    checkingUpdate = false;
                    if (!active || isFinishing()) return;
                    if (code <= BuildConfig.VERSION_CODE) {
                        if (manual) toast("当前已是最新版本。");
                        return;
                    }
                    preferences.edit().putLong("checked_at", System.currentTimeMillis()).apply();
                    // The link is the fixed update host plus the validated path, and openExternal
                    // checks the host again.
                    new AlertDialog.Builder(this)
                            .setTitle("发现安卓版 " + version)
                            .setMessage(notes.trim().isEmpty() ? "可以从更新站下载新版本。" : notes)
                            .setNegativeButton("稍后", null)
                            .setPositiveButton("去下载", (dialog, which) ->
                                    openExternal("https://updates.xiaohei-pet.example" + download)).show();
                });
            } catch (Exception exception) {
                // Any failure, including the validation above, leaves checked_at unchanged so the
                // next hourly tick tries again; only manual checks report the failure.
                runOnUiThread(() -> {
                    checkingUpdate = false;
                    if (manual && active) toast("暂时无法获取安卓版更新，请稍后重试。");
                });
            }
        });
    }

    private void toggleOverlay() {
        Intent service = new Intent(this, PetOverlayService.class);
        if (PetOverlayService.isVisible()) { stopService(service); return; }
        // Without overlay permission, the settings page is opened instead; its result arrives as
        // OVERLAY_PERMISSION, where the toggle is retried.
        if (!Settings.canDrawOverlays(this)) {
            try {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())), OVERLAY_PERMISSION);
            } catch (ActivityNotFoundException missing) {
                toast("这个设备无法打开悬浮窗授权页。");
            }
            return;
        }
        // Starting a foreground service can be refused at runtime, and that is reported with a
        // toast instead of crashing.
        try { startForegroundService(service); }
        catch (RuntimeException blocked) { toast("悬浮窗未能启动。"); }
    }

    private void chooseDocuments() {
        // Persistable read grants are requested so stored URIs can still be opened after restarts;
        // results arrive as SELECT_DOCUMENT.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                .setType("*/*"), SELECT_DOCUMENT);
    }

    private JSONObject rememberDocument(Uri uri, int flags) throws Exception {
        // Keeps only the read bit of the returned flags, so the persisted grant is read-only; a
        // failure here propagates to the caller, which ends the batch.
        getContentResolver().takePersistableUriPermission(uri, flags & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String name = "文件";
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        }
        if (name == null || name.trim().isEmpty()) name = "文件";
        String id = UUID.randomUUID().toString();
        // The page receives only a random UUID and a title; the real URI stays in preferences,
        // keyed by that UUID.
        getSharedPreferences("mobile_documents", MODE_PRIVATE).edit().putString(id, uri.toString()).apply();
        return new JSONObject().put("id", id).put("title", name);
    }

    private void openDocument(String id) {
        // UUID strings are 36 characters of hex digits and hyphens, so any other id is ignored
        // silently.
        if (id == null || !id.matches("[0-9a-f-]{36}")) return;
        String value = getSharedPreferences("mobile_documents", MODE_PRIVATE).getString(id, null);
        if (value == null) {
            toast("请重新选择文件。");
            return;
        }
        Uri uri = Uri.parse(value);
        try {
            String type = getContentResolver().getType(uri);
            // Passes a read grant to the viewer; a missing viewer or a revoked permission ends in
            // the toast.
            startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, type == null ? "*/*" : type)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (RuntimeException missing) {
            toast("无法打开文件，请重新选择或安装相应的查看工具。");
        }
    }

    private void exportSettings(String json) {
        // The limit counts UTF-8 bytes, not characters, matching the 65536-byte import limit.
        if (json == null || json.getBytes(StandardCharsets.UTF_8).length > 65536) {
            toast("设置文件太大。");
            return;
        }
        // Parsing only checks that the text is a JSON object; the original string is what gets
        // written.
        try { new JSONObject(json); }
        catch (Exception bad) { toast("设置格式不正确。"); return; }
        pendingExport = json;
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/json")
                .putExtra(Intent.EXTRA_TITLE, "xiaohei-settings.json"), EXPORT_PROFILE);
    }

    private void importSettings(final Uri uri) {
        io.execute(() -> {
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                if (input == null) throw new IOException("无法打开文件");
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1;) {
                    // Checked before writing so the total never exceeds 65536 bytes; for example,
                    // 60000 bytes buffered plus a read of 8192 gives 68192 and aborts.
                    if (output.size() + read > 65536) throw new IOException("设置文件太大");
                    output.write(buffer, 0, read);
                }
                // Parsing and re-serialising means only a valid JSON object reaches the page;
                // quote turns it into a JavaScript string literal.
                String json = new JSONObject(output.toString(StandardCharsets.UTF_8.name())).toString();
                runOnUiThread(() -> {
                    // webView is null after onDestroy, and the page function is called only if the
                    // page defines it.
                    if (webView != null) webView.evaluateJavascript(
                            "window.XiaoheiMobile && window.XiaoheiMobile.importSettings(" + JSONObject.quote(json) + ")", null);
                });
            } catch (Exception bad) {
                runOnUiThread(() -> toast("无法读取设置文件。请使用桌宠导出的 JSON。"));
            }
        });
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Results for the page chooser go straight to the WebView callback; the method then falls
        // through and returns at the SELECT_DOCUMENT test.
        if (request == WEB_FILE && fileRequest != null) {
            ValueCallback<Uri[]> callback = fileRequest;
            fileRequest = null;
            callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
        }
        if (request == OVERLAY_PERMISSION) {
            // Retries the toggle only when permission is now granted and the overlay is not
            // already up, so coming back without granting does nothing.
            if (Settings.canDrawOverlays(this) && !PetOverlayService.isVisible()) toggleOverlay();
            return;
        }
        if (request == IMPORT_PROFILE) {
            if (result == RESULT_OK && data != null && data.getData() != null) importSettings(data.getData());
            return;
        }
        if (request == EXPORT_PROFILE) {
            // Cleared before the result is checked, so a cancelled picker never leaves stale JSON
            // for a later export.
            String json = pendingExport; pendingExport = null;
            if (result == RESULT_OK && data != null && data.getData() != null && json != null) {
                try (OutputStream output = getContentResolver().openOutputStream(data.getData(), "w")) {
                    if (output == null) throw new IOException("无法写入文件");
                    output.write(json.getBytes(StandardCharsets.UTF_8));
                    toast("设置已导出。");
                } catch (IOException failed) {
                    toast("无法写入这个文件。");
                }
            }
            return;
        }
        if (request != SELECT_DOCUMENT || result != RESULT_OK || data == null || webView == null) return;
        JSONArray descriptors = new JSONArray();
        // With a single pick, ClipData can be null and the URI is in getData; with multiple picks,
        // the URIs are listed in ClipData.
        int count = data.getClipData() == null ? 1 : data.getClipData().getItemCount();
        // At most 50 documents are stored per selection.
        for (int i = 0; i < Math.min(count, 50); i++) {
            Uri uri = data.getClipData() == null ? data.getData() : data.getClipData().getItemAt(i).getUri();
            if (uri != null) try { descriptors.put(rememberDocument(uri, data.getFlags())); }
            catch (Exception stale) { toast("部分文件未能保存，请重新选择。"); break; }
        }
        webView.evaluateJavascript("window.XiaoheiMobile && window.XiaoheiMobile.documents(JSON.parse(" +
                JSONObject.quote(descriptors.toString()) + "))", null);
    }

    private void openExternal(String url) {
        // A null URL becomes an empty URI with no scheme, which the check below rejects.
        Uri uri = Uri.parse(url == null ? "" : url);
        if (!"https".equals(uri.getScheme()) ||
                !"updates.xiaohei-pet.example".equals(uri.getHost()) ||
                uri.getUserInfo() != null || uri.getPort() != -1) {
            return;
        }
        launchExternal(new Intent(Intent.ACTION_VIEW, uri));
    }

    private void launchExternal(Intent intent) {
        try { startActivity(intent); }
        catch (ActivityNotFoundException missing) { toast("设备上没有可用的浏览器。"); }
    }

    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }

    /**
     * Bridge methods run on a WebView background thread, so each passes its work to the UI thread
     * before touching views or starting activities.
     */
    private final class NativeActions {
        @JavascriptInterface public void openChat() { runOnUiThread(() -> startActivity(new Intent(MainActivity.this, ChatActivity.class))); }
        @JavascriptInterface public void checkUpdates() { runOnUiThread(() -> checkUpdate(true)); }
        @JavascriptInterface public void toggleOverlay() { runOnUiThread(() -> MainActivity.this.toggleOverlay()); }
        @JavascriptInterface public void chooseFiles() { runOnUiThread(() -> MainActivity.this.chooseDocuments()); }
        @JavascriptInterface public void openFile(String id) { runOnUiThread(() -> MainActivity.this.openDocument(id)); }
        @JavascriptInterface public void importSettings() {
            // The chosen file returns as IMPORT_PROFILE and is read by importSettings on the
            // worker thread.
            runOnUiThread(() -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/json"), IMPORT_PROFILE));
        }
        @JavascriptInterface public void exportSettings(final String json) {
            runOnUiThread(() -> MainActivity.this.exportSettings(json));
        }
        @JavascriptInterface public void openAdminLogin() {
            runOnUiThread(() -> launchExternal(new Intent(Intent.ACTION_VIEW, Uri.parse(ADMIN_LOGIN_URL))
                    .addCategory(Intent.CATEGORY_BROWSABLE)));
        }
        @JavascriptInterface public void openExternal(String url) { runOnUiThread(() -> MainActivity.this.openExternal(url)); }
    }
}
