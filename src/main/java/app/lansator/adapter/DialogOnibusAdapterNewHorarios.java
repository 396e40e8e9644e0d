/*
 * Binds bus predictions into RecyclerView rows and lets the user set or clear an arrival reminder
 * for each row. Each bind turns item.tempo into an arrival time and fills the row in one of two
 * layouts, chosen by whether id_rastreador reads "-1". It also stores tags on the alarm icon that
 * its click handler later reads: the reminder key, the line name, the minutes left, the branch and
 * the hour. The icon picture is the toggle state. The plain icon opens a lead-time dialog that
 * saves a row through DatabaseHelper and schedules an AlarmBroadcast with AlarmManager. The active
 * icon deletes that row, cancels the alarm and clears its notification.
 */
package app.lansator.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.lansator.R;
import app.lansator.activity.AlarmBroadcast;
import app.lansator.helper.Functions;
import app.lansator.model.Alarme;
import app.lansator.model.Onibus;
import app.lansator.model.RequestParadas;
import app.lansator.model.Timer;
import app.lansator.sqlite.DatabaseHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DialogOnibusAdapterNewHorarios extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The activity serves as the inflater context, the dialog owner and the UI-thread target for
     * the icon-loading thread.
     */
    Activity context;
    /**
     * Held as passed, not copied; positions index straight into it, so changes made outside must
     * be followed by a notify call for the rows to match.
     */
    List<Onibus> list;
    RequestParadas _requestParadas;
    public DialogOnibusAdapterNewHorarios(Activity context, List<Onibus> list, RequestParadas paradas) {
        this.context = context;
        this.list =  list;
        this._requestParadas = paradas;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to its parent itself.
        View v = LayoutInflater.from(context).inflate(R.layout.listview_item_onibus_new, parent,false);
        return new OnibusViewHolderNewHorarios(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // The cast holds because onCreateViewHolder only ever makes this holder type.
        OnibusViewHolderNewHorarios view = (OnibusViewHolderNewHorarios) holder;
        Onibus item = list.get(position);
        // The holder is never recycled, so the bitmap set later by the background thread and the
        // visibility changes below cannot land on a row that was rebound to another item.
        view.setIsRecyclable(false);
        // The click handler reads these tags back; tag_alarmeId is the key of the stored reminder.
        view.ivAlarme.setTag(R.string.tag_alarmeId, item.alarme);
        view.ivAlarme.setTag(R.string.tag_linha_nome, item.nome_linha);

        Calendar aCalendar = Calendar.getInstance();
        // item.tempo counts seconds until arrival, for example 120 moves the calendar two minutes
        // ahead; aCalendar then holds the arrival time used below.
        aCalendar.add(Calendar.MILLISECOND, item.tempo * 1000);

        Date date = new Date();
        Date dateLinha = aCalendar.getTime();

        // Whole minutes until arrival. For example, 450 s gives 7.
        int difference = (int)(( dateLinha.getTime() - date.getTime()) / 60_000);

        // Arrival is compared with now plus 6 minutes, the shortest lead the reminder dialog
        // offers; comparison <= 0 means arrival falls inside that window, too late for a new
        // reminder.
        Calendar aCalendarValid = Calendar.getInstance();
        aCalendarValid.add(Calendar.MINUTE, 6);
        int comparison = dateLinha.compareTo(aCalendarValid.getTime());

        DatabaseHelper db = new DatabaseHelper(context);
        // True when a reminder row already exists for this item's key.
        boolean existentAlarm = db.getTimer(item.alarme);
        if (existentAlarm) {
            view.ivAlarme.setImageResource(R.mipmap.icon_alarme_ativo);
            // A reminder already set stays shown as active but can't be tapped once arrival is
            // inside the window.
            if (comparison <= 0)
                view.ivAlarme.setEnabled(false);
        } else {
            view.ivAlarme.setImageResource(R.mipmap.icon_alarme);
            // Without a reminder the icon disappears, since no lead time would still fit.
            if (comparison <= 0)
                view.ivAlarme.setVisibility(View.GONE);
        }

        if (item.atrasado) {
            view.imageViewIconWarning.setVisibility(View.GONE);
            view.imageViewIconWarning.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

                        dialogBuilder.setTitle("title");
                        dialogBuilder.setMessage("Mensagem");
                        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        });
                        dialogBuilder.create().show();
                    } catch (Exception ex) {
                        Log.e("ERROR", ex.getMessage());
                    }
                }
            });
        } else {
            view.imageViewIconWarning.setVisibility(View.GONE);
        }

        //#region ROTA ATIVA
        if (item != null && String.valueOf(item.id_rastreador).equals("-1") == false) {
            view.tvNumero.setText(String.valueOf(item.prefixo));
            view.tvIdLinha.setText(String.valueOf(item.id_linha));
            view.tvNomeLinha.setText(String.valueOf(item.nome_linha));
            view.tvMensagem.setVisibility(View.VISIBLE);
            if (list.get(position).icone_lista != null) {
                // The icon is fetched off the main thread and set once it has come.
                new Thread(() -> {
                    Bitmap icone = Functions.getBitmapFromURL(item.icone_lista);
                    context.runOnUiThread(() -> view.imageViewIcon.setImageBitmap(icone));
                }).start();
            } else {
                // Without an icon URL the default icon is tinted: blue for seletivo lines, orange
                // otherwise.
                if (list.get(position).seletivo == true) {
                    view.imageViewIcon.setColorFilter(ContextCompat.getColor(context, R.color.blueLansator));
                } else {
                    view.imageViewIcon.setColorFilter(ContextCompat.getColor(context, R.color.orange));
                }
            }

            if (list.get(position).cadeirante == true) {
                view.acessorio1.setVisibility(View.VISIBLE);
            } else {
                view.acessorio1.setVisibility(View.GONE);
            }
            if (list.get(position).arcondicionado == true) {
                view.acessorio2.setVisibility(View.VISIBLE);
            } else {
                view.acessorio2.setVisibility(View.GONE);
            }

            // Under a minute truncates to 0, so for example 50 s shows "< 1 min".
            if (difference <= 0) {
                view.tvTempo.setText("< 1 min");
            } else {
                view.tvTempo.setText(difference + " min");
            }

            // tag_rastreador records which branch bound the row: "0" here, "-1" in the other.
            view.ivAlarme.setTag(R.string.tag_tempo, difference);
            view.ivAlarme.setTag(R.string.tag_rastreador, "0");
            // The arrival goes in as zero-padded HH:mm, for example 9:05 gives "09:05", which
            // CreatePopupAlarme splits at the colon.
            String linhaHora = String.format("%02d:%02d", aCalendar.get(Calendar.HOUR_OF_DAY), aCalendar.get(Calendar.MINUTE));
            view.ivAlarme.setTag(R.string.tag_linha_hora, linhaHora);

            Log.i("BUS ROTA", item.nome_linha + " ### " + linhaHora);

            view.tvSaidaTerminal.setVisibility(View.GONE);

            //#endregion

            //#region ROTA INATIVA
        } else if (item != null && String.valueOf(item.id_rastreador).equals("-1") == true) {

            // For "-1" the row shows a timetable entry: prefixo goes into the time field and the
            // terminal departure time is shown below it.
            view.tvNumero.setText("");
            view.tvIdLinha.setText(String.valueOf(item.id_linha));
            view.tvTempo.setText(String.valueOf(item.prefixo));
            view.tvNomeLinha.setText(String.valueOf(item.nome_linha));
            view.acessorio1.setVisibility(View.GONE);
            view.acessorio2.setVisibility(View.GONE);
            view.tvMensagem.setVisibility(View.GONE);

            String hora = "";
            // tp carries the departure as HH:mm. With a "1." prefix the five characters after it
            // are taken, otherwise the first five; for example "1.07:40" and "07:40:00" both give
            // 07:40. tp needs at least 7 or 5 characters respectively, or substring throws.
            if (item.tp.substring(0, 2).equals("1."))
                hora ="<b>Saída terminal: </b> "+ item.tp.substring(2, 7);
            else
                hora ="<b>Saída terminal: </b> "+ item.tp.substring(0, 5);

            view.ivAlarme.setTag(R.string.tag_tempo, difference);
            view.ivAlarme.setTag(R.string.tag_rastreador, "-1");
            // Here the reminder hour comes from prefixo, so it must read as hour:minute for
            // CreatePopupAlarme to parse it.
            view.ivAlarme.setTag(R.string.tag_linha_hora, item.prefixo);

            Log.i("BUS ROTA", item.nome_linha + " ### " + item.prefixo);

            view.tvSaidaTerminal.setText(Html.fromHtml(hora));
            view.tvSaidaTerminal.setVisibility(View.VISIBLE);

            view.imageViewIcon.setColorFilter(ContextCompat.getColor(context, R.color.cianLight));

        }
        //#endregion

        //#region CLICK ALARME

        view.ivAlarme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // v is the tapped icon itself, since findViewById on a view returns that view
                    // when its own id matches.
                    ImageView imageView = v.findViewById(R.id.ivAlarme);
                    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

                    // The current picture decides the action: the plain icon means no reminder, so
                    // a lead-time dialog opens; any other picture takes the cancel path below.
                    if (imageView.getDrawable().getConstantState() == context.getResources().getDrawable(R.mipmap.icon_alarme).getConstantState()){

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Selecione quantos minutos antes da previsão?");

                        List<Timer> listTimer = new ArrayList<Timer>();

                        //Get current date time
                        Calendar aCalendar = Calendar.getInstance();
                        Date currentLocalTime = aCalendar.getTime();

                        // dateLinha is the arrival fixed at bind time, so the minutes left keep
                        // shrinking until the row is bound again.
                        long diff = dateLinha.getTime() - currentLocalTime.getTime();

                        long diffInMinutes = diff / 1000 / 60;

                        // Each option is inserted at index 0, so the list reads 5, 10, 15 from the
                        // top. For example, 12 minutes left gives 5 and 10, and under 6 gives
                        // none.
                        if (diffInMinutes >= 16) {
                            listTimer.add(0, new Timer("15 minutos", 15));
                            listTimer.add(0, new Timer("10 minutos", 10));
                            listTimer.add(0, new Timer("5 minutos", 5));
                        } else if (diffInMinutes >= 11) {
                            listTimer.add(0, new Timer("10 minutos", 10));
                            listTimer.add(0, new Timer("5 minutos", 5));
                        } else if (diffInMinutes >= 6) {
                            listTimer.add(0, new Timer("5 minutos", 5));
                        }

                        String[] charSequenceItems = new String[listTimer.size()];
                        for (int i = 0; i < listTimer.size(); i++) {
                            charSequenceItems[i] = listTimer.get(i).Display;
                        }

                        builder.setItems(charSequenceItems, new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog,int whichButton){
                                // whichButton is the tapped position, and the list always starts
                                // at 5 and rises in steps of 5, so positions 0, 1 and 2 map to 5,
                                // 10 and 15 whichever options were offered.
                                switch(whichButton){
                                    case 0:
                                        //AlarmManager
                                        CreatePopupAlarme(5);
                                        break;

                                    case 1:
                                        //AlarmManager
                                        CreatePopupAlarme(10);
                                        break;

                                    case 2:
                                        //AlarmManager
                                        CreatePopupAlarme(15);
                                        break;
                                }
                            }

                            // Stores the reminder, then schedules a broadcast timerTime minutes
                            // before the tagged hour and minute, today or, once past, tomorrow.
                            private void CreatePopupAlarme(Integer timerTime) {

                                try {
                                    String linhaHora = imageView.getTag(R.string.tag_linha_hora).toString();
                                    String[] splitLinhaHora = linhaHora.split(":");

                                    Alarme alarme = new Alarme();
                                    // This key is the one later passed to getTimer, getTimerId and
                                    // deleteTimer.
                                    alarme.alarme = imageView.getTag(R.string.tag_alarmeId).toString();

                                    DatabaseHelper db = new DatabaseHelper(context);

                                    // The new row id is reused as the broadcast's request code and
                                    // as its notification_id extra, which is how the cancel path
                                    // finds the same alarm.
                                    long id = db.insertTimer(alarme);

                                    Calendar calendarDate = Calendar.getInstance();

                                    // A tag not in hour:minute form makes parseInt throw; the
                                    // catch below logs it and no alarm is scheduled.
                                    int hora = Integer.parseInt(splitLinhaHora[0]);
                                    int minuto = Integer.parseInt(splitLinhaHora[1]);

                                    // Only hour and minute come from the tag. The date is today,
                                    // or tomorrow when that hour has passed (an arrival after
                                    // midnight). For example, tag 14:05 with a 10-minute lead
                                    // fires at 13:55:00.
                                    calendarDate.set( Calendar.HOUR_OF_DAY, hora);
                                    calendarDate.set( Calendar.MINUTE, minuto);
                                    calendarDate.set( Calendar.SECOND, 0);
                                    if (calendarDate.before(Calendar.getInstance()))
                                        calendarDate.add(Calendar.DATE, 1);
                                    calendarDate.add( Calendar.MINUTE, -timerTime);

                                    Intent it = new Intent(context, AlarmBroadcast.class);
                                    it.putExtra("notificacao_id", id);
                                    it.putExtra("linha_nome", imageView.getTag(R.string.tag_linha_nome).toString());
                                    it.putExtra("linha_hora", imageView.getTag(R.string.tag_linha_hora).toString());

                                    // PendingIntents match on component and request code but not
                                    // on extras, so the cancel path can rebuild an equal one from
                                    // the id alone.
                                    PendingIntent pt = PendingIntent.getBroadcast(context, (int)id, it, PendingIntent.FLAG_MUTABLE);

                                    // RTC_WAKEUP wakes the device at that wall-clock time; set may
                                    // deliver later than asked on newer Android versions.
                                    alarmManager.set(AlarmManager.RTC_WAKEUP, calendarDate.getTimeInMillis(), pt);

                                    // The active picture makes the next tap take the cancel path.
                                    imageView.setImageResource(R.mipmap.icon_alarme_ativo);
                                } catch (Exception ex) {
                                    Log.e("ERROR", ex.getMessage());
                                }

                            }
                        });

                        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        AlertDialog alert = builder.create();
                        // The dialog is shown only when at least one lead time fits.
                        if (listTimer.size() > 0)
                            alert.show();

                        // The Cancel button is centred through its layout params.
                        Button negativeButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                        LinearLayout.LayoutParams negativeButtonLL = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
                        negativeButtonLL.gravity = Gravity.CENTER;
                        negativeButtonLL.weight = 10;
                        negativeButton.setLayoutParams(negativeButtonLL);
                    } else {
                        imageView.setImageResource(R.mipmap.icon_alarme);

                        // The id is read before the row is deleted; it is the request code and
                        // notification id used when the reminder was set.
                        long idAlarm = db.getTimerId(imageView.getTag(R.string.tag_alarmeId).toString());

                        db.deleteTimer(imageView.getTag(R.string.tag_alarmeId).toString());

                        Intent i = new Intent(context, AlarmBroadcast.class);
                        PendingIntent pDismiss = PendingIntent.getBroadcast(context, (int) idAlarm, i,
                                PendingIntent.FLAG_MUTABLE);
                        // A PendingIntent rebuilt with the same component and request code cancels
                        // the alarm scheduled under that id.
                        alarmManager.cancel(pDismiss);

                        NotificationManager notificationManager = (NotificationManager)context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        // Clears any notification already posted under that id.
                        notificationManager.cancel((int) idAlarm);

                    }

                } catch (Exception ex ) {
                    // Any failure in either path is logged, and the tap then has no further
                    // effect.
                    Log.e("ERROR", ex.getMessage());
                }


            }
        });

        //#endregion
    }

    @Override
    public int getItemCount() {
        // One row for each prediction in the list as passed.
        return list.size();
    }
}
