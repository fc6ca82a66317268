/*
 * Shows the floating pet. On start the service goes to the foreground with a notification on its
 * own channel, then adds the pet view to the WindowManager as an overlay window that takes no
 * focus; onDestroy removes it. isVisible is true exactly while that view is on screen, which is
 * what MainActivity.toggleOverlay asks to decide between starting and stopping the service. The
 * pet's art is a placeholder: a dark circle with the word 小黑 on it.
 */
package xyz.zalviza.xiaohei;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public final class PetOverlayService extends Service {
    private static final String CHANNEL = "pet_overlay";
    private static final int NOTIFICATION_ID = 5785669;
    /**
     * The view on screen, or null; only the main thread reads or writes it.
     */
    private static View pet;

    public static boolean isVisible() {
        return pet != null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel(CHANNEL, "桌宠悬浮窗", NotificationManager.IMPORTANCE_LOW));
        startForeground(NOTIFICATION_ID, new Notification.Builder(this, CHANNEL)
                .setContentTitle("小黑正在桌面上")
                .setContentText("在应用里可以收起小黑。")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .build());
        // A repeated start keeps the pet that is already shown.
        if (pet == null) {
            TextView view = new TextView(this);
            view.setText("小黑");
            view.setTextSize(18);
            view.setTypeface(null, Typeface.BOLD);
            view.setTextColor(0xfff4f6ed);
            view.setGravity(Gravity.CENTER);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(0xff162719);
            view.setBackground(shape);
            int size = Math.round(72 * getResources().getDisplayMetrics().density);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            getSystemService(WindowManager.class).addView(view, params);
            pet = view;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (pet != null) {
            getSystemService(WindowManager.class).removeView(pet);
            pet = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
