/*
 * Runs a polling chat screen: a stored token and ten-character code pick between a registration
 * form and the conversation view, and all network work goes through MobileApi on one background
 * thread. Sync and send results come back to the UI thread and merge into an id-ordered message
 * history. renderHistory rebuilds the contact strip and timeline from that history. The in-flight
 * flags and the cursor are only read or written on the main thread, so each background task works
 * from values captured before it starts.
 */
package xyz.zalviza.xiaohei;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatActivity extends Activity {
  /**
   * Path prefix for the register, inbox and send endpoints passed to MobileApi.
   */
  private static final String API = "/api/mobile/chat/";

  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One worker thread, so registration, inbox pages and sends run one at a time in submission
   * order.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Every known message keyed by its server id; ascending iteration gives id order and a repeated
   * id replaces the earlier copy.
   */
  private final TreeMap<Long, JSONObject> history = new TreeMap<>();
  private SharedPreferences identity;
  private LinearLayout body;
  private LinearLayout contacts;
  private LinearLayout timeline;
  private ScrollView scrolling;
  private EditText draft;
  private Button send;
  private TextView state;
  private String token;
  private String myCode;
  private String myName;
  private String selectedCode;
  /**
   * The pending fields keep one clientId for a given text and contact until a send succeeds, so a
   * retry of the same message reuses it.
   */
  private String pendingText;
  private String pendingClientId;
  private String pendingContact;
  /**
   * Highest message id received so far; the inbox is asked only for messages after it.
   */
  private long cursor;
  private boolean registering;
  private boolean pollingNow;
  private boolean sending;
  private boolean visible;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    identity = getSharedPreferences("mobile_chat_profile", MODE_PRIVATE);
    token = identity.getString("token", null);
    myCode = identity.getString("code", null);
    myName = identity.getString("name", null);
    // Restores the open conversation after the activity is recreated, for example on rotation.
    if (saved != null) selectedCode = saved.getString("selected_contact");
    showScreen();
  }

  @Override protected void onResume() {
    super.onResume();
    visible = true;
    // Starts polling at once; the runnable then repeats itself every seven seconds while visible
    // stays true.
    main.post(polling);
    ChatNoticeJob.schedule(this);
  }

  @Override protected void onPause() {
    visible = false;
    // Clearing visible before removing the callback also stops an already running tick from
    // posting again.
    main.removeCallbacks(polling);
    super.onPause();
  }

  @Override protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putString("selected_contact", selectedCode);
  }

  @Override protected void onDestroy() {
    // Interrupts queued and running work; the UI callbacks check isDestroyed before touching
    // views.
    io.shutdownNow();
    super.onDestroy();
  }

  private final Runnable polling = new Runnable() {
    @Override public void run() {
      sync();
      // Reschedules only while the screen is shown, so polling stops after onPause.
      if (visible) main.postDelayed(this, 7000);
    }
  };

  /**
   * Rebuilds the whole view tree, so it can be called again after registration or after a
   * notification permission grant. In registration mode timeline and contacts stay null, which
   * makes renderHistory return early.
   */
  private void showScreen() {
    body = column();
    body.setBackgroundColor(0xfff4f6ed);
    body.setPadding(dp(16), dp(12), dp(16), dp(8));

    LinearLayout top = row();
    Button back = button("返回");
    back.setOnClickListener(v -> finish());
    top.addView(back);
    TextView title = label("小黑聊天", 22, 0xff162719);
    title.setTypeface(null, Typeface.BOLD);
    title.setPadding(dp(12), 0, 0, 0);
    top.addView(title);
    body.addView(top);

    addSupportAction();

    state = label("", 13, 0xff4b6347);
    state.setPadding(dp(4), dp(6), 0, dp(7));
    body.addView(state);

    // Both the token and the code must be stored before the conversation view is shown.
    if (token == null || myCode == null) showRegistration();
    else showConversation();

    setContentView(body);
  }

  private void addSupportAction() {
    Button support = button("联系管理员");
    support.setOnClickListener(v -> {
      // The support screen needs a chat identity, so the button only reports a hint until
      // registration has happened.
      if (token == null || myCode == null) {
        state.setText("请先创建聊天号码，再联系管理员。");
        return;
      }
      startActivity(new Intent(this, SupportActivity.class));
    });
    body.addView(support, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  private void showRegistration() {
    state.setText("创建聊天号码，分享给认识的人即可互发消息。");
    EditText name = input("你的昵称", 40);
    name.setSingleLine(true);
    body.addView(name);
    Button create = button("创建聊天号码");
    body.addView(create);
    create.setOnClickListener(v -> register(name.getText().toString().trim(), create));
  }

  private void register(String name, Button create) {
    // Ignores repeated taps while a registration request is in flight.
    if (registering) return;
    if (name.isEmpty()) {
      state.setText("请输入你的昵称。");
      return;
    }
    registering = true;
    create.setEnabled(false);
    state.setText("正在创建聊天号码…");
    io.execute(() -> {
      try {
        JSONObject data = MobileApi.post(API + "register", null,
            new JSONObject().put("name", name));
        JSONObject profile = data.getJSONObject("profile");
        String nextToken = data.getString("token");
        String nextCode = profile.getString("code");
        String nextName = profile.getString("name");
        // Rejects credentials before saving them unless the code is exactly ten characters of
        // digits and uppercase letters without I, L, O or U, and the token is at least 40
        // characters.
        if (!nextCode.matches("[0-9A-HJKMNP-TV-Z]{10}") || nextToken.length() < 40) {
          throw new IllegalStateException("聊天凭证格式无效");
        }
        identity.edit()
            .putString("token", nextToken)
            .putString("code", nextCode)
            .putString("name", nextName)
            .apply();
        // Saves preferences first, then updates fields and rebuilds the screen, so a later restart
        // sees the same identity.
        runOnUiThread(() -> {
          if (isDestroyed()) return;
          registering = false;
          token = nextToken;
          myCode = nextCode;
          myName = nextName;
          showScreen();
          ChatNoticeJob.schedule(this);
          // Fetches the inbox right away instead of waiting up to seven seconds for the next tick.
          sync();
        });
      } catch (Exception error) {
        runOnUiThread(() -> {
          registering = false;
          if (isDestroyed()) return;
          create.setEnabled(true);
          state.setText(messageFor(error));
        });
      }
    });
  }

  private void showConversation() {
    state.setText("我的聊天号码  " + myCode);

    LinearLayout connect = row();
    EditText peer = input("输入对方的 10 位号码", 16);
    peer.setSingleLine(true);
    connect.addView(peer, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    Button open = button("打开");
    open.setOnClickListener(v -> {
      // Uppercasing lets a lowercase entry such as "abc..." match the uppercase-only code pattern.
      String code = peer.getText().toString().trim().toUpperCase(Locale.ROOT);
      // Opening a conversation with your own code is refused the same way as a malformed one.
      if (!code.matches("[0-9A-HJKMNP-TV-Z]{10}") || myCode.equals(code)) {
        state.setText("请输入对方的 10 位聊天号码。");
        return;
      }
      select(code);
      peer.setText("");
      state.setText("对话  " + code);
    });
    connect.addView(open);
    Button copy = button("复制我的号码");
    copy.setOnClickListener(v -> {
      getSystemService(ClipboardManager.class)
          .setPrimaryClip(ClipData.newPlainText("小黑聊天号码", myCode));
      Toast.makeText(this, "聊天号码已复制。", Toast.LENGTH_SHORT).show();
    });
    LinearLayout identityActions = row();
    identityActions.addView(copy);
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so the button appears only
    // there and only while it is not granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      Button notice = button("开启消息提醒");
      notice.setOnClickListener(v -> requestPermissions(
          new String[] { android.Manifest.permission.POST_NOTIFICATIONS }, 33));
      identityActions.addView(notice);
    }
    body.addView(identityActions);
    body.addView(connect);

    HorizontalScrollView scroller = new HorizontalScrollView(this);
    contacts = row();
    scroller.addView(contacts);
    body.addView(scroller);

    scrolling = new ScrollView(this);
    timeline = column();
    timeline.setPadding(dp(6), dp(8), dp(6), dp(8));
    scrolling.addView(timeline);
    // Zero height with weight 1 lets the message list take all space left between the header and
    // the composer.
    body.addView(scrolling, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    LinearLayout composer = row();
    draft = input("输入消息", 2000);
    draft.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    draft.setMaxLines(4);
    composer.addView(draft, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    send = button("发送");
    send.setOnClickListener(v -> sendDraft());
    composer.addView(send);
    body.addView(composer);

    renderHistory();
  }

  private void select(String code) {
    selectedCode = code;
    renderHistory();
  }

  /**
   * Skips the call when hidden, when there is no token, or when a poll is still running, so at
   * most one inbox fetch is queued.
   */
  private void sync() {
    if (!visible || token == null || pollingNow) return;
    pollingNow = true;
    // Copies the cursor and token on the UI thread so the worker never reads fields the main
    // thread may change.
    long started = cursor;
    String accessToken = token;
    io.execute(() -> {
      long after = started;
      try {
        ArrayList<JSONObject> fresh = new ArrayList<>();
        // Fetches at most five pages per sync; the cursor moves forward, so any remaining pages
        // come on the next tick.
        for (int page = 0; page < 5; page++) {
          JSONObject data = MobileApi.get(API + "inbox?after=" + after, accessToken);
          JSONArray items = data.getJSONArray("messages");
          for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // The cursor becomes the largest id seen, so ids 12, 15 and 14 on one page leave after
            // at 15.
            after = Math.max(after, item.getLong("id"));
            fresh.add(item);
          }
          // Stops early when the server reports no more pages or returns an empty page.
          if (!data.optBoolean("hasMore") || items.length() == 0) break;
        }
        long next = after;
        runOnUiThread(() -> {
          pollingNow = false;
          if (isDestroyed()) return;
          cursor = next;
          // Leaves the status alone while a send is in progress, so its progress text is not
          // overwritten.
          if (visible && !sending) state.setText("我的聊天号码  " + myCode);
          for (JSONObject item : fresh) history.put(item.optLong("id"), item);
          if (!fresh.isEmpty()) {
            renderHistory();
            // Runs only when new messages arrived and the screen is shown; it passes the code and
            // the highest id now held.
            if (visible) ChatNoticeJob.markSeen(this, myCode, next);
          }
        });
      } catch (Exception error) {
        runOnUiThread(() -> {
          pollingNow = false;
          // Poll errors stay silent while hidden or sending, so they do not hide the send status.
          if (isDestroyed() || !visible || sending) return;
          state.setText(messageFor(error));
        });
      }
    });
  }

  private void sendDraft() {
    if (sending || selectedCode == null) return;
    String text = draft.getText().toString().trim();
    if (text.isEmpty()) {
      state.setText("请输入要发送的消息。");
      return;
    }
    String to = selectedCode;
    // A new clientId is made only when the text or contact changed or the last send succeeded;
    // retrying identical text to the same contact reuses the old one.
    if (!text.equals(pendingText) || !to.equals(pendingContact) || pendingClientId == null) {
      pendingText = text;
      pendingContact = to;
      pendingClientId = UUID.randomUUID().toString();
    }
    String clientId = pendingClientId;
    String accessToken = token;
    // Sets sending and disables the button before the request starts, so a second tap cannot start
    // a duplicate send.
    sending = true;
    send.setEnabled(false);
    state.setText("正在发送…");
    io.execute(() -> {
      try {
        JSONObject data = MobileApi.post(API + "send", accessToken,
            new JSONObject().put("to", to).put("text", text).put("clientId", clientId));
        JSONObject sent = data.getJSONObject("message");
        runOnUiThread(() -> {
          sending = false;
          if (isDestroyed()) return;
          pendingClientId = null;
          pendingText = null;
          pendingContact = null;
          // Clears the draft only if the user has not edited it while the request was running.
          if (draft.getText().toString().trim().equals(text)) draft.setText("");
          // Adds the returned message at once, without waiting for the next poll to bring it.
          history.put(sent.optLong("id"), sent);
          state.setText("已发送");
          renderHistory();
        });
      } catch (Exception error) {
        runOnUiThread(() -> {
          sending = false;
          if (isDestroyed()) return;
          // The button stays disabled when no contact is selected.
          send.setEnabled(selectedCode != null);
          state.setText(messageFor(error));
        });
      }
    });
  }

  private void renderHistory() {
    if (timeline == null || contacts == null) return;
    LinkedHashMap<String, String> names = new LinkedHashMap<>();
    // Walks newest to oldest, so contacts are ordered by their latest message and putIfAbsent
    // keeps the name from that newest message.
    for (JSONObject item : history.descendingMap().values()) {
      boolean mine = myCode.equals(item.optString("from"));
      String code = item.optString(mine ? "to" : "from");
      // Falls back to the code when the message carries no name.
      String name = item.optString(mine ? "toName" : "fromName", code);
      if (!code.isEmpty()) names.putIfAbsent(code, name);
    }
    // With no contact chosen, the one with the most recent message is selected.
    if (selectedCode == null && !names.isEmpty()) selectedCode = names.keySet().iterator().next();

    contacts.removeAllViews();
    for (Map.Entry<String, String> entry : names.entrySet()) {
      Button option = button(entry.getValue());
      option.setSelected(entry.getKey().equals(selectedCode));
      // The current contact's button is disabled, so tapping it does nothing.
      option.setEnabled(!option.isSelected());
      option.setOnClickListener(v -> select(entry.getKey()));
      contacts.addView(option);
    }

    timeline.removeAllViews();
    if (selectedCode == null) {
      timeline.addView(label("输入号码发消息，或等待对方给你发消息。", 15, 0xff4b6347));
    } else {
      // A code typed by hand with no messages yet shows the code itself as the heading.
      String peerName = names.getOrDefault(selectedCode, selectedCode);
      TextView heading = label("与 " + peerName + " 的对话", 18, 0xff162719);
      heading.setTypeface(null, Typeface.BOLD);
      timeline.addView(heading);
      DateFormat clock = DateFormat.getTimeInstance(DateFormat.SHORT);
      // Ascending id order shows the oldest message at the top and the newest at the bottom.
      for (JSONObject item : history.values()) {
        boolean mine = myCode.equals(item.optString("from"));
        String code = item.optString(mine ? "to" : "from");
        if (!selectedCode.equals(code)) continue;
        // Messages you sent show your stored name; received ones use their own fromName or the
        // heading name.
        String speaker = mine ? myName : item.optString("fromName", peerName);
        long created = item.optLong("createdAt", 0);
        // A missing or zero createdAt gives no time stamp; other values are read by Date as
        // milliseconds since the epoch.
        String stamp = created > 0 ? clock.format(new Date(created)) : "";
        TextView bubble = label(speaker + (stamp.isEmpty() ? "" : "  " + stamp)
            + "\n" + item.optString("text"), 16, 0xff162719);
        bubble.setTextIsSelectable(true);
        bubble.setBackgroundColor(mine ? 0xffdbeacb : 0xffe8ece5);
        bubble.setPadding(dp(12), dp(9), dp(12), dp(9));
        LinearLayout.LayoutParams spacing = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        spacing.gravity = mine ? Gravity.END : Gravity.START;
        spacing.topMargin = dp(8);
        timeline.addView(bubble, spacing);
      }
    }
    // Sending needs a selected contact and no send already in flight.
    send.setEnabled(selectedCode != null && !sending);
    // Posted so the scroll runs after the new bubbles are laid out and the newest message is in
    // view.
    scrolling.post(() -> scrolling.fullScroll(View.FOCUS_DOWN));
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                  int[] results) {
    super.onRequestPermissionsResult(requestCode, permissions, results);
    // Checks the first result for code 33; rebuilding the screen removes the notification button
    // once it is granted.
    if (requestCode == 33 && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
      ChatNoticeJob.schedule(this);
      showScreen();
    }
  }

  static String messageFor(Exception error) {
    // Server HttpProblem messages are shown as they are; any other failure gets one generic retry
    // message.
    if (error instanceof MobileApi.HttpProblem) return error.getMessage();
    return "暂时无法连接聊天服务，请稍后重试。";
  }

  private LinearLayout row() {
    LinearLayout value = new LinearLayout(this);
    value.setOrientation(LinearLayout.HORIZONTAL);
    value.setGravity(Gravity.CENTER_VERTICAL);
    return value;
  }

  private LinearLayout column() {
    LinearLayout value = new LinearLayout(this);
    value.setOrientation(LinearLayout.VERTICAL);
    return value;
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

  private EditText input(String hint, int length) {
    EditText value = new EditText(this);
    value.setHint(hint);
    value.setTextSize(16);
    value.setFilters(new InputFilter[] { new InputFilter.LengthFilter(length) });
    return value;
  }

  private int dp(int value) {
    // Converts dp to pixels and rounds, so dp(16) on a density of 2.0 gives 32.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
