/*
 * Chat jobs against the stand-in server: registration, opening a conversation by a typed code,
 * sending and receiving, a refused token, the new-message notification and the support screen.
 */
package xyz.zalviza.xiaohei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.zalviza.xiaohei.StubServer.await;
import static xyz.zalviza.xiaohei.StubServer.find;
import static xyz.zalviza.xiaohei.StubServer.keep;
import static xyz.zalviza.xiaohei.StubServer.register;
import static xyz.zalviza.xiaohei.StubServer.shown;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Each test gets a fresh server from the rule. The helpers find views by their text or hint
 * anywhere under the activity's decor view and click or fill them as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
  @Rule public final StubServer server = new StubServer();
  private final Application app = RuntimeEnvironment.getApplication();

  private static View screen(Activity activity) {
    return activity.getWindow().getDecorView();
  }

  /**
   * Asserts that the view exists first, so a changed label fails with its text as the message
   * instead of a NullPointerException.
   */
  private static void click(Activity activity, String text) {
    TextView button = find(screen(activity), text);
    assertNotNull(text, button);
    button.performClick();
  }

  private static void type(Activity activity, String hint, String text) {
    TextView field = find(screen(activity), hint);
    assertNotNull(hint, field);
    field.setText(text);
  }

  private static String code(JSONObject registered) throws Exception {
    return registered.getJSONObject("profile").getString("code");
  }

  /**
   * setup drives create, start and resume, so onCreate's background work has already been
   * submitted when get returns.
   */
  private static ActivityController<ChatActivity> open() {
    return Robolectric.buildActivity(ChatActivity.class).setup();
  }

  /**
   * Checks both refusals on the main thread first, then does a real registration. The await waits
   * for the message field, which appears once the register answer has been handled.
   */
  @Test public void registrationStoresTheCodeAndShowsTheConversation() throws Exception {
    ChatActivity chat = open().get();
    click(chat, "联系管理员");
    assertTrue(shown(screen(chat)).contains("请先创建聊天号码，再联系管理员。"));
    click(chat, "创建聊天号码");
    assertTrue(shown(screen(chat)).contains("请输入你的昵称。"));

    type(chat, "你的昵称", "小明");
    click(chat, "创建聊天号码");
    await(() -> find(screen(chat), "输入消息") != null);
    String code = chat.getSharedPreferences("mobile_chat_profile", 0).getString("code", "");
    // Ten characters, drawn from the digits and the capital letters other than I, L, O and U.
    assertTrue(code.matches("[0-9A-HJKMNP-TV-Z]{10}"));
    assertTrue(shown(screen(chat)).contains("我的聊天号码  " + code));
  }

  @Test public void aMessageSentToATypedCodeReachesThePeerOnSync() throws Exception {
    JSONObject peer = register("小红");
    JSONObject me = register("小明");
    keep(app, me);
    ChatActivity chat = open().get();
    // A code that is too short and the user's own code must both be refused with the same
    // sentence.
    for (String refused : new String[] { "ABC", code(me) }) {
      type(chat, "输入对方的 10 位号码", refused);
      click(chat, "打开");
      assertTrue(shown(screen(chat)).contains("请输入对方的 10 位聊天号码。"));
    }
    // Typed in lower case, so the title line proves the code is upper-cased before use.
    type(chat, "输入对方的 10 位号码", code(peer).toLowerCase());
    click(chat, "打开");
    assertTrue(shown(screen(chat)).contains("与 " + code(peer) + " 的对话"));
    type(chat, "输入消息", "晚上好");
    click(chat, "发送");
    await(() -> shown(screen(chat)).contains("已发送"));

    // Storing the peer's identity makes the next ChatActivity act as the peer, whose own sync must
    // then show the conversation under the sender's name.
    keep(app, peer);
    ChatActivity other = open().get();
    await(() -> shown(screen(other)).contains("与 小明 的对话"));
    assertTrue(shown(screen(other)).contains("\n晚上好"));
  }

  /**
   * A token the server never issued; the screen must show the server's own error text unchanged.
   */
  @Test public void aRefusedTokenShowsTheServerText() throws Exception {
    keep(app, new JSONObject().put("token", "f".repeat(64))
        .put("profile", new JSONObject().put("code", "ABCDEFGHJK").put("name", "小明")));
    ChatActivity chat = open().get();
    await(() -> shown(screen(chat)).contains("聊天凭证无效，请重新创建聊天号码。"));
  }

  @Test public void theNoticeJobPostsANotificationForANewMessage() throws Exception {
    // Granted up front, since posting notifications needs this permission on recent Android
    // versions.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    JSONObject sender = register("小红");
    JSONObject me = register("小明");
    keep(app, me);
    // Pausing the chat must leave the notice job scheduled under id 5785667.
    open().pause();
    assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(5785667));
    // The message is posted only after the pause, so only the job can report it.
    MobileApi.post("/api/mobile/chat/send", sender.getString("token"),
        new JSONObject().put("to", code(me)).put("text", "在吗").put("clientId", "c1"));

    ChatNoticeJob job = Robolectric.setupService(ChatNoticeJob.class);
    // True means the job goes on working in the background, which is why the test then waits for
    // the notification.
    assertTrue(job.onStartJob(null));
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    await(() -> shadowOf(notifications).size() == 1);
    Notification posted = shadowOf(notifications).getAllNotifications().get(0);
    assertEquals("桌宠有新消息", posted.extras.getString(Notification.EXTRA_TITLE));
  }

  @Test public void supportSendsToTheAdministratorsThread() throws Exception {
    JSONObject me = register("小明");
    keep(app, me);
    ChatActivity chat = open().get();
    click(chat, "联系管理员");
    // SupportActivity is built from the very intent ChatActivity started, so anything that intent
    // carries is passed along too.
    Intent started = shadowOf(chat).getNextStartedActivity();
    assertEquals(SupportActivity.class.getName(), started.getComponent().getClassName());
    SupportActivity support = Robolectric.buildActivity(SupportActivity.class, started).setup().get();
    await(() -> shown(screen(support)).contains("有问题可以直接留言"));

    // An empty draft is refused on the main thread without any request.
    click(support, "发送");
    assertTrue(shown(screen(support)).contains("请输入要发送的消息。"));
    type(support, "写给管理员的话", "无法登录");
    click(support, "发送");
    await(() -> shown(screen(support)).contains("已发送"));
    // In a support bubble the body follows the sender line after a newline, so this match finds
    // the bubble and not the cleared draft field.
    assertTrue(shown(screen(support)).contains("\n无法登录"));
    // Reading from after=0 returns the thread from its start, so on a fresh server index 0 is the
    // message just sent.
    JSONArray stored = MobileApi.get("/api/mobile/support/messages?after=0", me.getString("token"))
        .getJSONArray("messages");
    assertEquals("无法登录", stored.getJSONObject(0).getString("text"));
  }
}
