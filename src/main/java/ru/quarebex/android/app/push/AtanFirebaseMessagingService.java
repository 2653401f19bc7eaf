/*
 * Handles incoming Firebase data messages. Every message is first recorded as a
 * ReceivedPushDetails in the application's received-push list, and then it branches on its Type
 * field. Types "message" and "news-published" become a system notification that opens
 * MainActivity, carrying the type, Id and NotificationId as extras. Any other type is sent as an
 * ATAN_PUSH_INTENT broadcast with the action and NotificationId, for a running screen to react to.
 * A message without a Type is recorded but otherwise ignored.
 */
package ru.quarebex.android.app.push;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import ru.quarebex.android.app.AtanApplication;
import ru.quarebex.android.app.MainActivity;
import ru.quarebex.android.app.R;

public class AtanFirebaseMessagingService extends FirebaseMessagingService
{
    private static final String TAG = "FirebaseMessaging";
    private Context context;
    private AtanApplication application;


    @Override
    public void onCreate()
    {
        super.onCreate();

        // The application context is used both for sending broadcasts and for the
        // foreground-process check.
        context = getApplicationContext();
        application = (AtanApplication) getApplication();
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // Get the data payload.
        Map<String, String> opts = remoteMessage.getData();
        // Only the data payload is read, and the keys are matched exactly, including case. A
        // missing key gives null.
        String type = opts.get("Type");
        String notificationId = opts.get("NotificationId");

        // Save the info about received push message
        ReceivedPushDetails receivedPush = new ReceivedPushDetails(notificationId, false);
        // The message is recorded before the Type check, so untyped messages are also added. Its
        // notificationId is null when the payload lacks that key.
        application.getReceivedPushes().add(receivedPush);

        if (type == null)
            return;

        // Show message
        if (type.equals("message"))
        {
            onMessage(opts);
        }
        else // Process action
        {
            onAction(opts);
        }
    }


    private void onMessage(Map<String, String> opts)
    {
        String type = opts.get("Type");
        String title = opts.get("Title");
        String msg = opts.get("Message");
        String id = opts.get("Id");
        String notificationId = opts.get("NotificationId");

        showNotification(title, msg, type, id, notificationId);
    }


    private void onAction(Map<String, String> opts)
    {
        String type = opts.get("Type");
        String title = opts.get("Title");
        String message = opts.get("Message");
        String id = opts.get("Id");
        String notificationId = opts.get("NotificationId");

        if (type == null)
            return;

        // news-published is shown the same way as a plain message. Every other action type skips
        // the notification and goes out as a broadcast.
        if (type.equals("news-published"))
        {
            showNotification(title, message, type, id, notificationId);
        }
        else    // Update activity
        {
            // No Id is forwarded for broadcast actions, so the receiver's id extra is always null.
            updateActivity(type, null, notificationId);
        }
    }


    private void updateActivity(String action, String data, String notificationId)
    {
        Intent intent = getActionIntent(action, data, notificationId);
        context.sendBroadcast(intent);
    }


    private Intent getActionIntent(String action, String data, String notificationId)
    {
        // This is an implicit broadcast identified only by its action string, so receivers must
        // register for ATAN_PUSH_INTENT to get it.
        Intent intent = new Intent("ATAN_PUSH_INTENT");
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("action", action);
        intent.putExtra("id", data);
        intent.putExtra("notificationId", notificationId);
        return  intent;
    }


    private void showNotification(String title, String message, String type, String data, String notificationId)
    {
        Intent intent = new Intent(this, MainActivity.class);
        // With SINGLE_TOP, a MainActivity already on top receives these extras through onNewIntent
        // instead of a new instance being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("action", type);
        intent.putExtra("id", data);
        intent.putExtra("notificationId", notificationId);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with those of the latest message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is fixed at 0, so each new notification replaces the previous one
        // instead of stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }


    /**
     * Returns true only if a running process named exactly like this package has foreground
     * importance. Returns false when no process matches.
     */
    private boolean isAppInForeground()
    {
        String packageName = context.getPackageName();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo process : processes)
        {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(packageName))
            {
                return true;
            }
        }
        return false;
    }
}
