/*
 * Adapter that lets ArrayAdapter inflate and recycle the rows, then writes each favourite's alias
 * into the name view.
 */
package app.lansator.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.lansator.R;
import app.lansator.model.SessaoFavorito;

import java.util.List;

/**
 * Shows each favourite by its alias.
 */
public class FavoritosAdapter extends ArrayAdapter<SessaoFavorito> {

    public FavoritosAdapter(Context context, int layoutResourceId, List<SessaoFavorito> favoritos) {
        // R.id.textViewName tells ArrayAdapter which TextView to fill with toString(). getView
        // then replaces that text with the alias.
        super(context, layoutResourceId, R.id.textViewName, favoritos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass reuses convertView when it is given one, so only the text needs resetting
        // here.
        View row = super.getView(position, convertView, parent);
        ((TextView) row.findViewById(R.id.textViewName)).setText(getItem(position).alias);
        return row;
    }
}
