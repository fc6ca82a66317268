/*
 * The app's start, its launcher activity as the manifest names it, and the jobs of its page, driven through the bridge object that MainActivity
 * registers as "Android", with the WebView's clients as MainActivity sets them.
 */
package xyz.zalviza.xiaohei;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.zalviza.xiaohei.StubServer.await;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test starts MainActivity from the package's launch intent and calls its page bridge by
 * reflection. Started activities, results, toasts, dialogs and services are then read back through
 * Robolectric shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The first URL the WebView must load; the WebView client must serve it and refuse anything
     * else.
     */
    private static final String PAGE = "https://appassets.androidplatform.net/assets/www/index.html";

    @Rule public final StubServer server = new StubServer();
    private MainActivity activity;
    private WebView webView;

    @Before public void start() {
        // Fails at once if the manifest's launcher is not MainActivity.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("xyz.zalviza.xiaohei");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Takes the WebView as the first child of the content view, so the tests rely on
        // MainActivity setting it as its whole content.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Invokes every public method of the bridge that has the given name. setAccessible lets
     * reflection reach methods declared on a non-public bridge class.
     */
    private void call(String name, Object... arguments) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(bridge, arguments);
            }
        }
    }

    /**
     * Takes the next activity started for a result, sends RESULT_OK with the given data back to
     * MainActivity, and returns the request so the test can check its action.
     */
    private Intent answer(Intent result) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        return request.intent;
    }

    /**
     * Every method of this proxy returns the parsed Uri, so the code under test is expected to ask
     * the request only for its URL.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] { WebResourceRequest.class }, (proxy, method, arguments) -> Uri.parse(url));
    }

    @Test public void startsOnThePageServedFromTheAssets() throws Exception {
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        // The page bytes are read from the interceptor's own stream and must contain the bridge
        // call that opens the chat.
        WebResourceResponse page = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request(PAGE));
        assertEquals("text/html", page.getMimeType());
        assertEquals("UTF-8", page.getEncoding());
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("Android.openChat()"));
        // The chat host and a path that climbs out of www/ through .. must both get a 404 with an
        // empty body.
        for (String refused : new String[] { "https://chat.xiaohei-pet.example/", PAGE.replace("www/", "www/../") }) {
            WebResourceResponse missing = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request(refused));
            assertEquals(404, missing.getStatusCode());
            assertEquals(-1, missing.getData().read());
        }
    }

    @Test public void openChatStartsTheChat() throws Exception {
        call("openChat");
        assertEquals(ChatActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void chosenDocumentsReachThePageAndOpenAgain() throws Exception {
        // The result carries two document URIs with a read grant, and the activity must store one
        // entry for each under keys it generates itself.
        call("chooseFiles");
        Uri first = Uri.parse("content://docs/1");
        ClipData picked = ClipData.newRawUri("", first);
        picked.addItem(new ClipData.Item(Uri.parse("content://docs/2")));
        Intent result = new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        result.setClipData(picked);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answer(result).getAction());
        Map<String, ?> stored = activity.getSharedPreferences("mobile_documents", 0).getAll();
        assertEquals(2, stored.size());
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script.startsWith("window.XiaoheiMobile && window.XiaoheiMobile.documents("));
        String id = null;
        for (Map.Entry<String, ?> entry : stored.entrySet()) {
            assertTrue(script.contains(entry.getKey()));
            // Finds the generated key for the first URI, so openFile can be called with it.
            if (entry.getValue().equals(first.toString())) id = entry.getKey();
        }

        call("openFile", id);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(first, view.getData());
        // An id that was never stored must show the reselect toast instead of starting an
        // activity.
        call("openFile", "00000000-0000-0000-0000-000000000000");
        assertEquals("请重新选择文件。", ShadowToast.getTextOfLatestToast());
    }

    @Test public void importedSettingsReachThePage() throws Exception {
        call("importSettings");
        Uri file = Uri.parse("content://docs/settings.json");
        // The content is registered before the result is delivered, since the activity reads the
        // file once the answer arrives.
        shadowOf(activity.getContentResolver()).registerInputStream(file,
                new ByteArrayInputStream("{\"scale\":2}".getBytes(StandardCharsets.UTF_8)));
        answer(new Intent().setData(file));
        // Waits until the file's text reaches the page as one quoted JavaScript string argument,
        // with its inner quotes escaped.
        await(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript())
                .equals("window.XiaoheiMobile && window.XiaoheiMobile.importSettings(\"{\\\"scale\\\":2}\")"));
    }

    @Test public void exportedSettingsAreWrittenToTheChosenFile() throws Exception {
        // A JSON array is refused with a toast, before any file picker starts.
        call("exportSettings", "[1]");
        assertEquals("设置格式不正确。", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        call("exportSettings", "{\"scale\":2}");
        Uri file = Uri.parse("content://docs/out.json");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(file, written);
        // The settings must be written as given to the stream of the chosen document, and a
        // confirming toast shown.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, answer(new Intent().setData(file)).getAction());
        assertEquals("{\"scale\":2}", written.toString(StandardCharsets.UTF_8.name()));
        assertEquals("设置已导出。", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The admin page opens in a browser, a host outside the allowed set starts nothing, and the
     * update host is let through.
     */
    @Test public void externalLinksOpenOnlyTheirHosts() throws Exception {
        call("openAdminLogin");
        assertEquals(Uri.parse("https://chat.xiaohei-pet.example/support-admin/"), shadowOf(activity).getNextStartedActivity().getData());
        call("openExternal", "https://elsewhere.example/");
        assertNull(shadowOf(activity).getNextStartedActivity());
        call("openExternal", "https://updates.xiaohei-pet.example/");
        assertEquals(Uri.parse("https://updates.xiaohei-pet.example/"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test public void thePageFileChooserGetsThePickedFile() throws Exception {
        // The WebView engine is not part of the host here: this stand-in for it answers
        // FileChooserParams.parseResult with the picked file, as the engine does.
        ClassLoader loader = WebViewFactoryProvider.class.getClassLoader();
        // Every Statics call returns the data of the Intent passed as its second argument, as a
        // one-element array.
        Object statics = Proxy.newProxyInstance(loader, new Class<?>[] { WebViewFactoryProvider.Statics.class },
                (proxy, method, arguments) -> new Uri[] { ((Intent) arguments[1]).getData() });
        // Sets WebViewFactory's private provider field by reflection; the finally block puts null
        // back so later tests start without it.
        Field engine = WebViewFactory.class.getDeclaredField("sProviderInstance");
        engine.setAccessible(true);
        engine.set(null, Proxy.newProxyInstance(loader, new Class<?>[] { WebViewFactoryProvider.class },
                (proxy, method, arguments) -> statics));
        try {
            Uri[][] received = new Uri[1][];
            // Returning true means the chooser took the callback; the lambda keeps whatever array
            // the activity hands back.
            assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, value -> received[0] = value, null));
            Uri file = Uri.parse("content://docs/settings.json");
            assertEquals(Intent.ACTION_GET_CONTENT, answer(new Intent().setData(file)).getAction());
            assertArrayEquals(new Uri[] { file }, received[0]);
        } finally {
            engine.set(null, null);
        }
    }

    @Test public void aManualUpdateCheckShowsANewerRelease() throws Exception {
        // versionCode 4 must count as newer than the installed app, and 3 below must not.
        server.release("1.2.0", 4);
        call("checkUpdates");
        assertEquals("正在检查更新…", ShadowToast.getTextOfLatestToast());
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现安卓版 1.2.0", shadowOf(dialog).getTitle().toString());

        server.release("1.0.2", 3);
        call("checkUpdates");
        // Waits on the toast, because the second check answers asynchronously like the first.
        await(() -> "当前已是最新版本。".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void toggleOverlayShowsAndHidesThePet() throws Exception {
        // With the overlay permission granted, the first toggle must start the service and the
        // second must stop it.
        ShadowSettings.setCanDrawOverlays(true);
        call("toggleOverlay");
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(PetOverlayService.class.getName(), started.getComponent().getClassName());
        // The service is created and started by hand from the recorded intent, since the shadow
        // only records that it was started.
        ServiceController<PetOverlayService> service = Robolectric.buildService(PetOverlayService.class, started).create().startCommand(0, 1);
        assertTrue(PetOverlayService.isVisible());

        call("toggleOverlay");
        assertEquals(started.getComponent(), shadowOf(activity).getNextStoppedService().getComponent());
        // destroy runs onDestroy, which removes the view, so isVisible turns false; the recorded
        // stop alone does not run it.
        service.destroy();
        assertTrue(!PetOverlayService.isVisible());
    }

    @Test public void toggleOverlayWithoutPermissionAsksForIt() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        call("toggleOverlay");
        // Without the permission, the overlay settings screen is opened for a result and no
        // service is started.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(activity).getNextStartedService());
    }
}
