/*
 * Shows a stop's list of buses as rows of a RecyclerView and lets the rider open a map of a line
 * or set an arrival alarm. Each row is bound from one Onibus: tracked buses get a
 * minutes-to-arrival countdown and an HH:mm arrival time, while rows whose id_rastreador is -1
 * show a terminal departure time instead. The alarm icon carries that row's data in view tags,
 * which its click handler reads back. Alarms are stored through DatabaseHelper and scheduled with
 * AlarmManager, and the stored row id ties together the timer, the PendingIntent request code and
 * the notification id.
 */
package app.lansator.adapter;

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
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.lansator.R;
import app.lansator.activity.AlarmBroadcast;
import app.lansator.activity.Maps2Activity;
import app.lansator.helper.Functions;
import app.lansator.model.Alarme;
import app.lansator.model.Atividade;
import app.lansator.model.Onibus;
import app.lansator.model.RequestParadas;
import app.lansator.model.Timer;
import app.lansator.sqlite.DatabaseHelper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Adapter with a single view type; every holder is an OnibusViewHolderNew, so onBindViewHolder
 * casts without checking.
 */
public class DialogOnibusAdapterNew extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Bound by position in getItemCount and onBindViewHolder, and serialized whole into the map
     * screen's intent when a row is clicked.
     */
    List<Onibus> list;
    Activity context;
    /**
     * Source of the stop id (uid_parada) passed to Maps2Activity.
     */
    RequestParadas _requestParadas;

    /**
     * Keeps the references it is given, so the activity and list used in callbacks are the
     * caller's own.
     */
    public DialogOnibusAdapterNew(Activity context, List<Onibus> list, RequestParadas _requestParadas){
        this.context = context;
        this.list = list;
        this._requestParadas = _requestParadas;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.listview_item_onibus_new, parent, false);
        OnibusViewHolderNew vh = new OnibusViewHolderNew(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        OnibusViewHolderNew vh = (OnibusViewHolderNew) holder;

        Onibus onibus = list.get(position);
        // Keeps this holder out of the recycle pool, so the icon thread and click listeners set
        // below stay with this bus's row.
        vh.setIsRecyclable(false);
        // The alarm click handler gets the alarm id and line name from these tags, not from the
        // list.
        vh.ivAlarme.setTag(R.string.tag_alarmeId, onibus.alarme);
        vh.ivAlarme.setTag(R.string.tag_linha_nome, onibus.nome_linha);
        vh.ivAlarme.setVisibility(View.VISIBLE);
        Calendar calendar = Calendar.getInstance();
        // tempo is in seconds, so futureDate is now plus that many seconds.
        calendar.add(Calendar.MILLISECOND, onibus.tempo * 1000);
        Date currentDate = new Date();
        Date futureDate = calendar.getTime();
        // Whole minutes until arrival. For example, 3900 s gives 65 min.
        int diff = (int) ((futureDate.getTime() - currentDate.getTime()) / 1000 / 60);

        // minLimit is now plus 6 minutes; hora <= 0 means the bus arrives within 6 minutes, too
        // soon for the shortest 5-minute alarm.
        Calendar calendar2 = Calendar.getInstance();
        calendar2.add(Calendar.MINUTE, 6);
        final Date minLimit = calendar2.getTime();
        int hora = futureDate.compareTo(minLimit);
        DatabaseHelper db = new DatabaseHelper(context);

        // A stored timer for this alarm id shows the active icon. Close to arrival it is only
        // disabled, while an unset alarm is hidden.
        if(db.getTimer(onibus.alarme)){
            vh.ivAlarme.setImageResource(R.mipmap.icon_alarme_ativo);
            if(hora <= 0){
                vh.ivAlarme.setEnabled(false);
            }
        }else{
            vh.ivAlarme.setImageResource(R.mipmap.icon_alarme);
            if(hora <= 0){
                vh.ivAlarme.setVisibility(View.GONE);
            }
        }

        // A late bus gets the highlighted icon background and a warning icon that explains the
        // delay in a dialog.
        if(onibus.atrasado){
            vh.imageViewIcon.setBackgroundResource(R.drawable.imgviewstyle);
            vh.imageViewIconWarning.setVisibility(View.VISIBLE);
            vh.imageViewIconWarning.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.onibusEmAtrasoTitulo);
                        builder.setMessage(R.string.onibusEmAtrasoDescricao);
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.create().show();
                    }catch (Exception ex){
                        Log.e("ERROR", ex.getMessage());
                    }
                }
            });
        }else{
            vh.imageViewIconWarning.setVisibility(View.GONE);
        }

        // Offline takes precedence over late: the warning icon set above is hidden again and the
        // offline icon is shown instead.
        if(onibus.offline){
            vh.imageViewIcon.setBackgroundResource(R.drawable.imgviewstyle);
            vh.imageViewIconWarning.setVisibility(View.GONE);
            vh.imageViewIconOffline.setVisibility(View.VISIBLE);
            vh.imageViewIconOffline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.onibusEmOfflineTitulo);
                        builder.setMessage(R.string.onibusEmOfflineDescricao);
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.create().show();
                    }catch (Exception ex){
                        Log.e("ERROR", ex.getMessage());
                    }
                }
            });
        }else{
            vh.imageViewIconOffline.setVisibility(View.GONE);
        }

        // Any id_rastreador other than -1 is a tracked bus with a live countdown; -1 goes to the
        // scheduled-departure branch.
        if (onibus != null && !String.valueOf(onibus.id_rastreador).equals("-1")) {
            vh.tvNumero.setText(String.valueOf(onibus.prefixo));
            vh.tvIdLinha.setText(String.valueOf(onibus.id_linha));
            vh.tvNomeLinha.setText(String.valueOf(onibus.nome_linha));
            vh.tvMensagem.setVisibility(View.VISIBLE);

            if(list.get(position).icone_lista != null)
                // The icon is fetched off the main thread and set once it has come.
                new Thread(() -> {
                    Bitmap icone = Functions.getBitmapFromURL(onibus.icone_lista);
                    context.runOnUiThread(() -> vh.imageViewIcon.setImageBitmap(icone));
                }).start();
            else {
                // Without a remote icon the default icon is tinted by the seletivo flag.
                if(list.get(position).seletivo){
                    vh.imageViewIcon.setColorFilter(ContextCompat.getColor(context,R.color.blueLansator));
                }
                else{
                    vh.imageViewIcon.setColorFilter(ContextCompat.getColor(context,R.color.orange));
                }


            }
            if(list.get(position).cadeirante){
                vh.acessorio1.setVisibility(View.VISIBLE);
            }else{
                vh.acessorio1.setVisibility(View.GONE);
            }
            if(list.get(position).arcondicionado){
                vh.acessorio2.setVisibility(View.VISIBLE);
            }else{
                vh.acessorio2.setVisibility(View.GONE);
            }

            // Under one minute reads "< 1 min"; for example, tempo 45 s gives diff 0.
            if(diff <= 0)
                vh.tvTempo.setText("< 1 min");
            else
                vh.tvTempo.setText(diff + " min");

            // Tracked rows mark the rastreador tag "0" and store the arrival as HH:mm from
            // calendar; for example, 14:20 plus 600 s gives "14:30".
            vh.ivAlarme.setTag(R.string.tag_tempo, diff);//Tempo
            vh.ivAlarme.setTag(R.string.tag_rastreador, "0");
            String hourF = String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            vh.ivAlarme.setTag(R.string.tag_linha_hora, hourF);
            Log.i("BUS ROTA", onibus.nome_linha + " ### " + hourF);

            vh.tvSaidaTerminal.setVisibility(View.GONE);
        }else if(onibus != null && String.valueOf(onibus.id_rastreador).equals("-1")){
            vh.tvNumero.setText("");
            vh.tvIdLinha.setText(String.valueOf(onibus.id_linha));
            vh.tvTempo.setText(String.valueOf(onibus.prefixo));
            vh.tvNomeLinha.setText(String.valueOf(onibus.nome_linha));
            vh.acessorio1.setVisibility(View.GONE);
            vh.acessorio2.setVisibility(View.GONE);
            vh.tvMensagem.setVisibility(View.GONE);
            String tp = "";
            // Keeps five characters of tp after an optional "1." prefix; for example, "1.07:45:00"
            // and "07:45:00" both give "07:45".
            if(onibus.tp.substring(0,2).equals("1.")){
                tp = "<b>Saída terminal: </b> " + onibus.tp.substring(2,7);
            }else{
                tp = "<b>Saída terminal: </b> " + onibus.tp.substring(0,5);
            }
            vh.ivAlarme.setTag(R.string.tag_tempo, diff);//Tempo
            vh.ivAlarme.setTag(R.string.tag_rastreador, "-1");
            vh.ivAlarme.setTag(R.string.tag_linha_hora, onibus.prefixo);
            Log.i("BUS ROTA", onibus.nome_linha + " ### " + onibus.prefixo);
            vh.tvSaidaTerminal.setText(Html.fromHtml(tp));
            vh.tvSaidaTerminal.setVisibility(View.VISIBLE);
            vh.imageViewIcon.setColorFilter(ContextCompat.getColor(context,R.color.cianLight));
        }
        // Row click opens the map for the line id shown in the clicked row; a line id of "0" does
        // nothing.
        vh.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    TextView textViewIdLinha = v.findViewById(R.id.textViewIdLinha);
                    if(!textViewIdLinha.getText().equals("0")){
                        Atividade atividade = new Atividade();
                        // The whole bus list travels to Maps2Activity as JSON wrapped in an
                        // Atividade.
                        atividade.list = list;

                        Intent intent = new Intent(context, Maps2Activity.class);
                        intent.putExtra("tipo", "avulsa");
                        // A line id that is not numeric throws here and is only logged.
                        intent.putExtra("id", Integer.parseInt(textViewIdLinha.getText().toString()));
                        intent.putExtra("id_parada", DialogOnibusAdapterNew.this._requestParadas.uid_parada);
                        intent.putExtra("list", new Gson().toJson(atividade));
                        context.startActivity(intent);
                    }
                }catch (Exception e){
                    Log.e("ERROR", e.getMessage());
                }
            }
        });
        // One handler both sets and clears alarms; which one depends on whether the icon currently
        // shows the idle drawable.
        vh.ivAlarme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ImageView imageView = v.findViewById(R.id.ivAlarme);
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // Drawables loaded from the same resource share a ConstantState, so equality
                    // means the idle icon is showing and the click creates an alarm.
                    if (imageView.getDrawable().getConstantState() == context.getResources().getDrawable(R.mipmap.icon_alarme ).getConstantState()) {// Criar alarme
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Selecione quantos minutos antes da previsão?");

                        List<Timer> listTimer = new ArrayList<>();

                        Date dateTime = Calendar.getInstance().getTime();
                        // Minutes are recomputed at click time from the arrival fixed at bind, so
                        // options shrink as time passes; for example, a bus bound at 20 min and
                        // clicked 6 min later has 14 min left, offering 5 and 10.
                        long diff2 = (futureDate.getTime() - dateTime.getTime()) / 1000 / 60;

                        // Options are added at index 0 in reverse, so the list always reads 5, 10,
                        // 15 from the top; under 6 minutes it stays empty.
                        if(diff2 >= 16){
                            listTimer.add(0, new Timer("15 minutos", 15));
                            listTimer.add(0, new Timer("10 minutos", 10));
                            listTimer.add(0, new Timer("5 minutos", 5));
                        }
                        else if(diff2 >= 11 && diff2 < 16){
                            listTimer.add(0, new Timer("10 minutos", 10));
                            listTimer.add(0, new Timer("5 minutos", 5));
                        }
                        else if(diff2 >= 6 && diff2 < 11){
                            listTimer.add(0, new Timer("5 minutos", 5));
                        }

                        String[] itemsArray = new String[listTimer.size()];
                        for(int i = 0; i < listTimer.size(); i++){
                            itemsArray[i] = listTimer.get(i).Display;
                        }

                        builder.setItems(itemsArray, new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int which) {
                                 // Because the options are ascending, the item index maps directly
                                 // to the lead time: 0 is 5, 1 is 10, 2 is 15.
                                 switch (which) {
                                     case 0: {
                                         // 5 Minutos
                                         CreatePopupAlarme(5);
                                     } break;

                                     case 1: {
                                         // 10 Minutos
                                         CreatePopupAlarme(10);
                                     } break;
                                     case 2: {
                                         // 15 Minutos
                                         CreatePopupAlarme(15);
                                     } break;
                                 }
                             }

                             // Stores a timer row, then schedules a wake-up broadcast at the row's
                             // hour minus the lead time and switches the icon to active.
                             private void CreatePopupAlarme(Integer minutosAntes) {
                                 try {
                                     // The hour tag is "HH:mm" for tracked rows and prefixo for
                                     // scheduled ones; it is split on ":" into hour and minute.
                                     String[] hour = imageView.getTag(R.string.tag_linha_hora).toString().split(":");

                                     Alarme alarme = new Alarme();
                                     alarme.alarme = imageView.getTag(R.string.tag_alarmeId).toString();
                                     DatabaseHelper dbh = new DatabaseHelper(context);
                                     // The returned row id becomes the PendingIntent request code
                                     // and the notification id that the delete branch looks up
                                     // later.
                                     long id = dbh.insertTimer(alarme);

                                     Calendar calendarTimerIn = Calendar.getInstance();

                                     int horaIn = Integer.parseInt(hour[0]);
                                     int minuteIn = Integer.parseInt(hour[1]);
                                     calendarTimerIn.set(Calendar.HOUR_OF_DAY, horaIn);
                                     calendarTimerIn.set(Calendar.MINUTE, minuteIn);
                                     calendarTimerIn.set(Calendar.SECOND, 0);
                                     // An hour already past today is tomorrow's, as for a bus
                                     // arriving after midnight.
                                     if (calendarTimerIn.before(Calendar.getInstance()))
                                         calendarTimerIn.add(Calendar.DATE, 1);
                                     // The alarm fires at the given hour minus the lead time. For
                                     // example, 14:30 with 10 minutes fires at 14:20.
                                     calendarTimerIn.add(Calendar.MINUTE, -minutosAntes);

                                     Intent intentMensagem=new Intent(context, AlarmBroadcast.class);
                                     // AlarmBroadcast receives the timer id and the line name and
                                     // hour to build its message.
                                     intentMensagem.putExtra("notificacao_id", id);
                                     intentMensagem.putExtra("linha_nome", imageView.getTag(R.string.tag_linha_nome).toString());
                                     intentMensagem.putExtra("linha_hora", imageView.getTag(R.string.tag_linha_hora).toString());
                                     // Request code (int) id keeps each alarm's PendingIntent
                                     // distinct, so several alarms can be pending at once.
                                     PendingIntent pendingIntent=PendingIntent.getBroadcast(context, (int)id, intentMensagem, PendingIntent.FLAG_MUTABLE);
                                     alarmManager.set(AlarmManager.RTC_WAKEUP, calendarTimerIn.getTimeInMillis(), pendingIntent);
                                     imageView.setImageResource(R.mipmap.icon_alarme_ativo);
                                 }catch (Exception ex) {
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
                        AlertDialog dialog = builder.create();
                         // The dialog is shown only when at least one lead time fits before
                         // arrival.
                         if(listTimer.size() > 0)
                            dialog.show();
                        //Editar botao cancelar
                        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        LinearLayout.LayoutParams negativeButtonLL = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
                        negativeButtonLL.gravity = Gravity.CENTER;
                        negativeButtonLL.weight = 10;
                        negativeButton.setLayoutParams(negativeButtonLL);
                    } else {// Apagar alarme
                        imageView.setImageResource(R.mipmap.icon_alarme );
                        long id = db.getTimerId(imageView.getTag(R.string.tag_alarmeId).toString());
                        //Apaga o timer do sqlite
                        db.deleteTimer(imageView.getTag(R.string.tag_alarmeId).toString());
                        //Cancela o alarme
                        PendingIntent pendingIntent= PendingIntent.getBroadcast(context,
                                (int)id,
                                new Intent(context, AlarmBroadcast.class), PendingIntent.FLAG_MUTABLE);
                        alarmManager.cancel(pendingIntent);
                        //Remove a notificação
                        NotificationManager manager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        // Also dismisses any notification already posted for this alarm, which
                        // uses the same id.
                        manager.cancel((int)id);
                    }
                }catch (Exception ex){
                    Log.e("ERROR", ex.getMessage());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Row count follows the shared list directly, so changes to it need a matching notify call
        // on the adapter.
        return list.size();
    }
}
