/*
 * Posts a bus alarm when this receiver gets a broadcast. It first makes sure the high-importance
 * "alarmes" channel exists, then posts one auto-cancelling notification whose title is linha_nome
 * and whose text is the time from linha_hora, both read from the intent's extras.
 */
package app.lansator.activity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import app.lansator.R;

/**
 * Fired by AlarmManager before a bus: posts a notification for that line and time.
 */
public class AlarmBroadcast extends BroadcastReceiver {
    private static final String CHANNEL = "alarmes";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists with the same id does not add a second one, so
        // doing this on every alarm is harmless.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Alarmes", NotificationManager.IMPORTANCE_HIGH));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.mipmap.icon_alarme_ativo)
                .setContentTitle(intent.getStringExtra("linha_nome"))
                .setContentText("Ônibus previsto para " + intent.getStringExtra("linha_hora"))
                .setAutoCancel(true);
        // The notification id is the long extra cut to an int, and a missing extra gives 0. Alarms
        // that share an id replace each other's notification.
        manager.notify((int) intent.getLongExtra("notificacao_id", 0), builder.build());
    }
}
