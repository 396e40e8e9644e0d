/*
 * Holds the views of one bus row, each looked up once by id when the holder is created, so
 * adapters can bind rows without searching the layout again. A field is null when the inflated
 * layout has no view with that id. OnibusViewHolderNew adds the row container and the offline
 * icon.
 */
package app.lansator.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.lansator.R;

/**
 * The views of one row of listview_item_onibus_new.
 */
public class OnibusViewHolderNewHorarios extends RecyclerView.ViewHolder {
    public ImageView ivAlarme;
    public ImageView imageViewIcon;
    public ImageView imageViewIconWarning;
    public TextView tvNumero;
    public TextView tvIdLinha;
    public TextView tvNomeLinha;
    public TextView tvMensagem;
    public TextView tvSaidaTerminal;
    public TextView tvTempo;
    public View acessorio1;
    public View acessorio2;

    /**
     * view is the inflated row, which RecyclerView.ViewHolder keeps as itemView.
     */
    public OnibusViewHolderNewHorarios(View view) {
        super(view);
        ivAlarme = view.findViewById(R.id.ivAlarme);
        imageViewIcon = view.findViewById(R.id.imageViewIcon);
        imageViewIconWarning = view.findViewById(R.id.imageViewIconWarning);
        tvNumero = view.findViewById(R.id.tvNumero);
        tvIdLinha = view.findViewById(R.id.textViewIdLinha);
        tvNomeLinha = view.findViewById(R.id.tvNomeLinha);
        tvMensagem = view.findViewById(R.id.tvMensagem);
        tvSaidaTerminal = view.findViewById(R.id.tvSaidaTerminal);
        tvTempo = view.findViewById(R.id.tvTempo);
        acessorio1 = view.findViewById(R.id.acessorio1);
        acessorio2 = view.findViewById(R.id.acessorio2);
    }
}
