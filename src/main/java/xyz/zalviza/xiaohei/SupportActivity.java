/*
 * Lets a registered chat user write to the administrators. The token stored by ChatActivity in
 * "mobile_chat_profile" authorises every request, which runs through MobileApi on one background
 * thread. The thread is loaded once when the screen opens, page by page after the highest id
 * held, and a sent message is added from the server's answer, so there is no polling. Messages are
 * kept in id order, and the in-flight flags are only touched on the main thread.
 */
package xyz.zalviza.xiaohei;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The whole screen is built in code: a back button and title, a status line, a scrolling timeline
 * of bubbles and a composer. onCreate reads the stored identity and starts the one load, and each
 * send then goes through the same executor as the load.
 */
public final class SupportActivity extends Activity {
  private static final String API = "/api/mobile/support/";

  /**
   * One worker thread, so load and each send run one after another in the order they were
   * submitted. shutdownNow in onDestroy drops queued tasks and asks the running one to stop.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Messages are keyed by their server id, so render walks them in ascending id order. A message
   * that arrives twice, once in a page and once in a send answer, replaces itself instead of
   * showing twice.
   */
  private final TreeMap<Long, JSONObject> thread = new TreeMap<>();
  private LinearLayout timeline;
  private ScrollView scrolling;
  private EditText draft;
  private Button send;
  private TextView state;
  private String token;
  /**
   * render marks a message as mine when its "from" equals this code. With no stored code, no
   * message counts as mine and every bubble shows as from the administrator.
   */
  private String myCode;
  /**
   * Kept until a send succeeds, so retrying the same text reuses the same clientId.
   */
  private String pendingText;
  /**
   * Sent as clientId. For example, a failed send of "A" followed by a retry of "A" posts the same
   * id both times, while editing the text to "B" first draws a new UUID.
   */
  private String pendingClientId;
  /**
   * Set from the tap until the answer is handled on the main thread. It blocks a second send, and
   * it stops load and load errors from replacing the sending or failure text.
   */
  private boolean sending;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    SharedPreferences identity = getSharedPreferences("mobile_chat_profile", MODE_PRIVATE);
    // With no stored token this stays null, and MobileApi then sends no Authorization header.
    token = identity.getString("token", null);
    myCode = identity.getString("code", null);

    LinearLayout body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setBackgroundColor(0xfff4f6ed);
    body.setPadding(dp(16), dp(12), dp(16), dp(8));

    LinearLayout top = new LinearLayout(this);
    top.setGravity(Gravity.CENTER_VERTICAL);
    Button back = button("返回");
    back.setOnClickListener(v -> finish());
    top.addView(back);
    TextView title = label("联系管理员", 22, 0xff162719);
    title.setTypeface(null, Typeface.BOLD);
    title.setPadding(dp(12), 0, 0, 0);
    top.addView(title);
    body.addView(top);

    state = label("正在读取对话…", 13, 0xff4b6347);
    state.setPadding(dp(4), dp(6), 0, dp(7));
    body.addView(state);

    scrolling = new ScrollView(this);
    timeline = new LinearLayout(this);
    timeline.setOrientation(LinearLayout.VERTICAL);
    timeline.setPadding(dp(6), dp(8), dp(6), dp(8));
    scrolling.addView(timeline);
    // A height of 0 with weight 1 lets the scroll view take all the height left between the status
    // line and the composer.
    body.addView(scrolling, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    LinearLayout composer = new LinearLayout(this);
    composer.setGravity(Gravity.CENTER_VERTICAL);
    draft = new EditText(this);
    draft.setHint("写给管理员的话");
    draft.setTextSize(16);
    // Limits the typed text to 2000 characters; sendDraft trims it before sending.
    draft.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2000) });
    draft.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    draft.setMaxLines(4);
    composer.addView(draft, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    send = button("发送");
    send.setOnClickListener(v -> sendDraft());
    composer.addView(send);
    body.addView(composer);

    setContentView(body);
    load();
  }

  @Override protected void onDestroy() {
    // Callbacks already posted to the main thread can still run after this, so each of them checks
    // isDestroyed before touching views.
    io.shutdownNow();
    super.onDestroy();
  }

  private void load() {
    // Copied to a local before submitting, so the worker never reads the activity's field.
    String accessToken = token;
    io.execute(() -> {
      try {
        ArrayList<JSONObject> fresh = new ArrayList<>();
        // Runs once, on an empty thread, so it starts from the first message.
        long after = 0;
        // At most five pages, as ChatActivity.sync reads the inbox.
        for (int page = 0; page < 5; page++) {
          // after becomes the highest id seen so far, so each request asks only for newer
          // messages. For example, a page holding ids 1 to 50 makes the next request ask for
          // after=50.
          JSONObject data = MobileApi.get(API + "messages?after=" + after, accessToken);
          JSONArray items = data.getJSONArray("messages");
          for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            after = Math.max(after, item.getLong("id"));
            fresh.add(item);
          }
          // Stops when hasMore is false, or on an empty page even if hasMore is still set; the
          // page limit ends the loop otherwise.
          if (!data.optBoolean("hasMore") || items.length() == 0) break;
        }
        // The map is only changed here on the main thread, so the worker gathers the pages into
        // fresh first and hands them over in one step.
        runOnUiThread(() -> {
          if (isDestroyed()) return;
          for (JSONObject item : fresh) thread.put(item.optLong("id"), item);
          // While a send is in flight, its "sending" text stays and only the timeline is
          // refreshed.
          if (!sending) state.setText(thread.isEmpty() ? "有问题可以直接留言，管理员会在这里回复。" : "与管理员的对话");
          render();
        });
      } catch (Exception error) {
        runOnUiThread(() -> {
          // A load error that arrives during a send is dropped, so the send keeps its own status
          // text.
          if (isDestroyed() || sending) return;
          state.setText(ChatActivity.messageFor(error));
        });
      }
    });
  }

  private void sendDraft() {
    if (sending) return;
    String text = draft.getText().toString().trim();
    if (text.isEmpty()) {
      state.setText("请输入要发送的消息。");
      return;
    }
    // A new clientId is drawn only when the text differs from the last unsent attempt, or after a
    // success has cleared both fields.
    if (!text.equals(pendingText) || pendingClientId == null) {
      pendingText = text;
      pendingClientId = UUID.randomUUID().toString();
    }
    String clientId = pendingClientId;
    String accessToken = token;
    // Set before the task is submitted, so a second tap that comes before the worker starts
    // returns at the check above.
    sending = true;
    send.setEnabled(false);
    state.setText("正在发送…");
    io.execute(() -> {
      try {
        JSONObject sent = MobileApi.post(API + "send", accessToken,
            new JSONObject().put("text", text).put("clientId", clientId)).getJSONObject("message");
        runOnUiThread(() -> {
          // Cleared before the isDestroyed check, so the flag ends up false on both paths.
          sending = false;
          if (isDestroyed()) return;
          pendingText = null;
          pendingClientId = null;
          send.setEnabled(true);
          // The field is cleared only if it still holds the sent text, so anything typed while the
          // send was in flight is kept.
          if (draft.getText().toString().trim().equals(text)) draft.setText("");
          // The server's message goes into the map under its own id, so it takes its sorted place
          // in the timeline without another load.
          thread.put(sent.optLong("id"), sent);
          state.setText("已发送");
          render();
        });
      } catch (Exception error) {
        runOnUiThread(() -> {
          sending = false;
          if (isDestroyed()) return;
          send.setEnabled(true);
          state.setText(ChatActivity.messageFor(error));
        });
      }
    });
  }

  /**
   * Rebuilds every bubble from the map on each call, so the work grows with the length of the
   * thread.
   */
  private void render() {
    timeline.removeAllViews();
    DateFormat clock = DateFormat.getTimeInstance(DateFormat.SHORT);
    for (JSONObject item : thread.values()) {
      boolean mine = item.optString("from").equals(myCode);
      long created = item.optLong("createdAt", 0);
      // createdAt is read as epoch milliseconds, the unit Date takes; a value of 0 or a missing
      // field shows no time.
      String stamp = created > 0 ? "  " + clock.format(new Date(created)) : "";
      TextView bubble = label((mine ? "我" : "管理员") + stamp + "\n" + item.optString("text"), 16, 0xff162719);
      bubble.setTextIsSelectable(true);
      bubble.setBackgroundColor(mine ? 0xffdbeacb : 0xffe8ece5);
      bubble.setPadding(dp(12), dp(9), dp(12), dp(9));
      LinearLayout.LayoutParams spacing = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      spacing.gravity = mine ? Gravity.END : Gravity.START;
      spacing.topMargin = dp(8);
      timeline.addView(bubble, spacing);
    }
    // Posted so the scroll runs after layout has measured the new bubbles; scrolling straight away
    // could stop short of the last one.
    scrolling.post(() -> scrolling.fullScroll(View.FOCUS_DOWN));
  }

  private TextView label(String text, float sp, int color) {
    TextView value = new TextView(this);
    value.setText(text);
    value.setTextSize(sp);
    value.setTextColor(color);
    return value;
  }

  private Button button(String text) {
    Button value = new Button(this);
    value.setText(text);
    value.setAllCaps(false);
    return value;
  }

  /**
   * At a density of 2.0, dp(16) gives 32 pixels; rounding instead of truncating keeps small
   * fractional results from turning into 0.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
