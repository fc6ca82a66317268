/*
 * Test helper: starts the stand-in API server from stubs/ on loopback for each test, points the
 * app at it through the xiaohei.api setting, and waits for the app's background work.
 */
package xyz.zalviza.xiaohei;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import xyz.zalviza.xiaohei.stub.ApiStub;

final class StubServer extends ExternalResource {
    private Path release;
    private ApiStub stub;

    @Override protected void before() throws Exception {
        release = Files.createTempFile("release", ".json");
        Files.delete(release);
        stub = new ApiStub(0, release);
        System.setProperty("xiaohei.api", stub.address());
    }

    @Override protected void after() {
        stub.stop();
        System.clearProperty("xiaohei.api");
        release.toFile().delete();
    }

    void release(String version, int code) throws Exception {
        Files.write(release, new JSONObject().put("version", version).put("versionCode", code).put("notes", "")
                .toString().getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject register(String name) throws Exception {
        return MobileApi.post("/api/mobile/chat/register", null, new JSONObject().put("name", name));
    }

    /** Stores a register answer where ChatActivity keeps its own identity. */
    static void keep(Context context, JSONObject data) throws Exception {
        context.getSharedPreferences("mobile_chat_profile", Context.MODE_PRIVATE).edit()
                .putString("token", data.getString("token"))
                .putString("code", data.getJSONObject("profile").getString("code"))
                .putString("name", data.getJSONObject("profile").getString("name")).commit();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The first TextView, EditText or Button below root whose text or hint is the given one. */
    @SuppressWarnings("unchecked")
    static <T extends TextView> T find(View root, String text) {
        if (root instanceof TextView && (text.contentEquals(((TextView) root).getText())
                || text.contentEquals(String.valueOf(((TextView) root).getHint())))) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** All text shown below root, one view a line. */
    static String shown(View root) {
        if (root instanceof TextView) return ((TextView) root).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.append(shown(((ViewGroup) root).getChildAt(i)));
        }
        return all.toString();
    }
}
