/*
 * Polls a chat inbox in the background and posts one notification when a new message addressed to
 * the stored profile code arrives. schedule registers or cancels a persisted 15-minute job,
 * depending on the stored token, the code and whether notifications are allowed. onStartJob reads
 * the credentials and the saved cursor, then runs poll on a worker thread. poll hands its result
 * back to the main thread, where markScanned may notify and then moves the cursor forward.
 * markSeen moves that same cursor from the activity side, and stopPolling interrupts the worker so
 * that its result is dropped.
 */
package xyz.zalviza.xiaohei;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatNoticeJob extends JobService {
    private static final String PROFILE = "mobile_chat_profile";
    private static final String NOTICE_STATE = "mobile_chat_notice";
    private static final String CHANNEL = "mobile_chat_messages";
    private static final int JOB_ID = 5785667;
    private static final int NOTIFICATION_ID = 5785668;
    private static final long INTERVAL_MS = TimeUnit.MINUTES.toMillis(15);
    /**
     * Caps the number of inbox requests in one job run.
     */
    private static final int PAGE_LIMIT = 4;

    private final Handler main;
    /**
     * Marks the current worker; the main thread sets it, and stopPolling or the posted result
     * clears it, so a stale worker can never finish a later job.
     */
    private Thread polling;

    public ChatNoticeJob() {
        main = new Handler(Looper.getMainLooper());
    }

    public static void schedule(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences(PROFILE, Activity.MODE_PRIVATE);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
        // When either service is missing, the job is neither scheduled nor cancelled.
        if (scheduler == null || notifications == null) return;
        // The channel is created before canNotify runs, because canNotify returns false when
        // getNotificationChannel finds no channel.
        notifications.createNotificationChannel(new NotificationChannel(CHANNEL, "桌宠聊天", NotificationManager.IMPORTANCE_DEFAULT));
        if (settings.getString("token", null) == null
                || settings.getString("code", null) == null
                || !canNotify(activity, notifications)) {
            // A missing login or blocked notifications cancels any job that was already scheduled.
            scheduler.cancel(JOB_ID);
            return;
        }
        // An already pending job is left alone rather than scheduled again.
        if (scheduler.getPendingJob(JOB_ID) != null) return;
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(activity, ChatNoticeJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(INTERVAL_MS)
                .setPersisted(true)
                .build());
    }

    /**
     * Does nothing for a code other than the stored one. The cursor only moves forward: marking id
     * 40 when the cursor is 50 keeps 50. The notification is cleared either way.
     */
    public static void markSeen(Activity activity, String code, long messageId) {
        if (code == null) return;
        SharedPreferences settings = activity.getSharedPreferences(PROFILE, Activity.MODE_PRIVATE);
        if (!code.equals(settings.getString("code", null))) return;

        SharedPreferences state = activity.getSharedPreferences(NOTICE_STATE, Activity.MODE_PRIVATE);
        if (messageId > noticeCursor(state, code)) {
            state.edit().putString("code", code).putLong("cursor", messageId).apply();
        }
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        if (notifications != null) notifications.cancel(NOTIFICATION_ID);
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        NotificationManager notifications = getSystemService(NotificationManager.class);
        // Returning false tells the system that no work is running.
        if (notifications == null || !canNotify(this, notifications)) return false;
        SharedPreferences settings = getSharedPreferences(PROFILE, MODE_PRIVATE);
        String token = settings.getString("token", null);
        String code = settings.getString("code", null);
        if (token == null || code == null) return false;
        long cursor = noticeCursor(getSharedPreferences(NOTICE_STATE, MODE_PRIVATE), code);

        Thread worker = new Thread(() -> poll(jobParameters, token, code, cursor), "XiaoheiChatNotice");
        polling = worker;
        worker.start();
        // Returning true keeps the job open until jobFinished is called.
        return true;
    }

    /**
     * cursor advances to the highest id seen in any message, while latest keeps the highest new id
     * whose "to" equals code. For example, with cursor 10 and ids 11 (to another code) and 12 (to
     * code), both end at 12.
     */
    private void poll(JobParameters jobParameters, String token, String code, long kept) {
        Thread worker = Thread.currentThread();
        long cursor = kept;
        long latest = 0;
        // An IOException or JSONException on any page ends the loop, and the progress made so far
        // is still reported.
        try {
            for (int page = 0; page < PAGE_LIMIT && !worker.isInterrupted(); page++) {
                JSONObject response = MobileApi.get("/api/mobile/chat/inbox?after=" + cursor, token);
                // If the server reports a different profile code, paging stops and nothing from
                // this page counts.
                if (!code.equals(response.getJSONObject("profile").getString("code"))) break;
                JSONArray messages = response.getJSONArray("messages");
                long pageStart = cursor;
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject message = messages.getJSONObject(i);
                    long messageId = message.getLong("id");
                    if (messageId > cursor) {
                        cursor = messageId;
                        if (code.equals(message.getString("to"))) latest = messageId;
                    }
                }
                // Only fetch another page when this one moved the cursor forward.
                if (!response.optBoolean("hasMore") || cursor == pageStart) break;
            }
        } catch (IOException | JSONException ignored) {
        }
        // An interrupted worker posts nothing, so the stopped job is not finished from here.
        if (worker.isInterrupted()) return;
        // Copied into final locals so the posted lambda can capture them.
        long scanned = cursor;
        long found = latest;
        main.post(() -> {
            // Drops the result if stopPolling ran or a newer worker replaced this one.
            if (polling != worker) return;
            polling = null;
            try {
                // Runs only when the cursor advanced. jobFinished sits in finally so the job ends
                // even if markScanned throws.
                if (scanned > kept) markScanned(token, code, scanned, found);
            } finally {
                jobFinished(jobParameters, false);
            }
        });
    }

    /**
     * Checks the token and code again because they may have changed during the poll. It notifies
     * only when messageId beats the stored cursor, which markSeen may have raised in the meantime.
     * The returns on lost permission and on SecurityException skip saving the cursor, so the
     * message can be reported on the next run.
     */
    private void markScanned(String token, String code, long cursor, long messageId) {
        SharedPreferences settings = getSharedPreferences(PROFILE, MODE_PRIVATE);
        if (!token.equals(settings.getString("token", null)) || !code.equals(settings.getString("code", null))) {
            return;
        }
        SharedPreferences state = getSharedPreferences(NOTICE_STATE, MODE_PRIVATE);
        long kept = noticeCursor(state, code);
        if (messageId > kept) {
            NotificationManager notifications = getSystemService(NotificationManager.class);
            if (notifications == null || !canNotify(this, notifications)) return;
            PendingIntent intent = PendingIntent.getActivity(this, NOTIFICATION_ID,
                    new Intent(this, ChatActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new Notification.Builder(this, CHANNEL)
                    .setContentTitle("桌宠有新消息")
                    .setContentText("打开桌宠查看。")
                    .setSmallIcon(android.R.drawable.ic_dialog_email)
                    .setContentIntent(intent)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setAutoCancel(true)
                    .build();
            try {
                notifications.notify(NOTIFICATION_ID, notification);
            } catch (SecurityException ignored) {
                return;
            }
        }
        if (cursor > kept) {
            state.edit().putString("code", code).putLong("cursor", cursor).apply();
        }
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        stopPolling();
        // Returning true asks the system to run the job again later.
        return true;
    }

    @Override
    public void onDestroy() {
        stopPolling();
        // Removes result callbacks that are still pending, so none of them touches a destroyed
        // service.
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void stopPolling() {
        Thread worker = polling;
        if (worker == null) return;
        worker.interrupt();
        polling = null;
    }

    private static long noticeCursor(SharedPreferences state, String code) {
        // The stored cursor belongs to one code; for any other code it counts as 0, so scanning
        // starts over.
        return code.equals(state.getString("code", null)) ? state.getLong("cursor", 0) : 0;
    }

    /**
     * On API 33 and above the runtime permission is also required. Beyond that, notifications must
     * be enabled for the app, and the channel must exist and must not be blocked.
     */
    private static boolean canNotify(Context context, NotificationManager notifications) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationChannel channel = notifications.getNotificationChannel(CHANNEL);
        return notifications.areNotificationsEnabled() && channel != null
                && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }
}
