/*
 * Shows cities as id and name rows and narrows them with a name search. ItemFilter builds a new
 * list from listCidades, and publishResults swaps it into filteredData, which getView and the
 * count, item and id methods all read.
 */
package app.lansator.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import app.lansator.R;
import app.lansator.sqlite.City;

import java.util.ArrayList;
import java.util.List;

/**
 * City list adapter with a name filter. The count, item and id methods all read filteredData, so
 * the list always reflects the latest filter result, empty or not.
 */
public class DrawerItemCustomAdapterCities extends ArrayAdapter<City> implements Filterable {

    private Context mContext;
    private List<City> listCidades;
    private List<City> filteredData;
    private List<City> originalData;
    private ItemFilter mFilter;
    private LayoutInflater mInflater;
    private int layoutResourceId;

    public DrawerItemCustomAdapterCities(Context mContext, int layoutResourceId, List<City> listCidades) {
        super(mContext, layoutResourceId, listCidades);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.listCidades = listCidades;
        // All three fields start as the same list instance. Filtering replaces only filteredData,
        // and listCidades stays the source list for every search.
        this.filteredData = listCidades;
        this.originalData = listCidades;
        this.mInflater = LayoutInflater.from(mContext);
    }

    public int getCount() {
        Log.v("---> getCount()", String.valueOf(this.filteredData.size()));
        return this.filteredData.size();
    }

    public City getItem(int position) {
        Log.v("---> getItem()", String.valueOf(this.filteredData.get(position)));
        return this.filteredData.get(position);
    }

    /**
     * Returns the city's own id, not its position.
     */
    public long getItemId(int position) {
        Log.v("---> getItemId()", String.valueOf(this.filteredData.get(position).id));
        return this.filteredData.get(position).id;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Log.v("---> getView() position", String.valueOf(position));
        ViewHolder holder = new ViewHolder();
        View row = convertView;
        // A row is inflated only when none is offered for reuse; the holder kept in the row's tag
        // saves the view lookups on every later bind.
        if (row == null) {
            // mContext must be an Activity for this cast to hold.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder.Id = row.findViewById(R.id.tvId);
            holder.Nome = row.findViewById(R.id.textViewName);
            row.setTag(holder);

        } else {
            holder = (ViewHolder) row.getTag();

        }

        holder = (ViewHolder) row.getTag();
        holder.Id.setText(String.valueOf(this.filteredData.get(position).id));
        holder.Nome.setText(this.filteredData.get(position).name);

        return row;
    }

    public Filter getFilter() {
        // The filter is made on first request and then reused for every search.
        if (mFilter == null) {
            mFilter = new ItemFilter();
        }
        return mFilter;
    }

    private class ViewHolder {
        protected TextView Nome;
        protected TextView Id;
    }

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Runs off the main thread. Matching is case-insensitive on any part of the name,
            // since both sides are upper-cased; for example "pau" matches "São Paulo".
            FilterResults results = new FilterResults();

            final List<City> list = listCidades;

            int count = list.size();
            final List<City> nlist = new ArrayList<City>(count);

            // A null or empty query returns the source list itself, so every city shows again.
            if (constraint != null && constraint.length() > 0) {

                String constraintUpper = constraint.toString().toUpperCase();

                for (City cidade : listCidades) {
                    if (cidade.name.toUpperCase().contains(constraintUpper)) {
                        nlist.add(cidade);
                        Log.v("VALUES LIST FILTER", String.valueOf(cidade.id));
                    }
                }
                results.values = nlist;
                results.count = nlist.size();

            } else {

                results.values = listCidades;
                results.count = listCidades.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Every result replaces filteredData, so a search without matches lists no city.
            filteredData = (List<City>) results.values;
            // No match invalidates the list; any other result tells it to redraw from the new
            // data.
            if (results.count == 0) {

                notifyDataSetInvalidated();
            } else {
                notifyDataSetChanged();

            }

        }

    }

}
