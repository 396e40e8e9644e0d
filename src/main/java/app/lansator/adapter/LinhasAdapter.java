/*
 * Lists bus lines, each with a checkbox, filters them with a name search, and shows the next
 * departures read from a stored timetable. Check state lives on the Linhas objects themselves. The
 * constructor sets it from ids, a tap on a row flips it, and getListasSelecionadas collects the
 * checked lines still present in filteredData. ItemFilter swaps filteredData the same way as a
 * plain name filter. Every getView looks the line up through DatabaseHelper to build its line of
 * departure times.
 */
package app.lansator.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import app.lansator.R;
import app.lansator.model.Linhas;
import app.lansator.model.LinhasOffline;
import app.lansator.sqlite.DatabaseHelper;
import app.lansator.sqlite.Line;

import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LinhasAdapter extends ArrayAdapter<Linhas> implements Filterable {

    private Context mContext;
    private List<Linhas> listLinhas;
    private List<Linhas> filteredData;
    private List<Linhas> originalData;
    private ItemFilter mFilter;
    private LayoutInflater mInflater;
    private String mSections = "#0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private int layoutResourceId;
    private ArrayList<String> ids;
    private ArrayList<Integer> selectedString;

    public LinhasAdapter(Context mContext, int layoutResourceId, List<Linhas> listLinhas, ArrayList<String> ids) {
        super(mContext, layoutResourceId, listLinhas);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.listLinhas = listLinhas;
        this.filteredData = listLinhas;
        this.originalData = listLinhas;
        this.mInflater = LayoutInflater.from(mContext);
        selectedString = new ArrayList<>();
        this.ids = ids;
        // Lines named in ids start checked.
        if (ids != null)
            for (Linhas linha : listLinhas)
                linha.setChecked(ids.contains(String.valueOf(linha.id)));
    }

    public int getCount() {
        Log.v("---> getCount()", String.valueOf(this.filteredData.size()));
        return this.filteredData.size();
    }

    public Linhas getItem(int position) {
        Log.v("---> getItem()", String.valueOf(this.filteredData.get(position)));
        return this.filteredData.get(position);
    }

    /**
     * Returns the line's own id, not its position.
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
        if (row == null) {
            // mContext must be an Activity for this cast to hold.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder.Id = row.findViewById(R.id.tvId);
            holder.Nome = row.findViewById(R.id.textViewName);
            holder.Descricao = row.findViewById(R.id.textViewDescription);
            holder.Check = row.findViewById(R.id.checkBox);
            row.setTag(holder);

        } else {
            holder = (ViewHolder) row.getTag();

        }

        holder = (ViewHolder) row.getTag();
        holder.Id.setText(String.valueOf(this.filteredData.get(position).id));
        holder.Nome.setText(this.filteredData.get(position).nome);

        // A tap on the row checks or unchecks its line.
        final Linhas item = this.filteredData.get(position);
        final CheckBox check = holder.Check;
        // The box is set from the item on every bind, so a reused row never keeps another line's
        // checked state.
        check.setChecked(item.getChecked());
        // The listener is replaced on each bind and closes over this row's item, so a tap always
        // flips the line now shown.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setChecked(!item.getChecked());
                check.setChecked(item.getChecked());
            }
        });

        // Each bind opens a DatabaseHelper and reads the line by its id.
        DatabaseHelper db = new DatabaseHelper(mContext);
        Line line = db.getLine(this.filteredData.get(position).id);
        if (line != null && line.timetable != null && !line.timetable.equals("")) {
            // timetable holds a JSON array; wrapping it as the previsoes field lets Gson map it
            // onto LinhasOffline.
            String json = "{\"previsoes\":" + line.timetable + "}";
            Gson gson = new Gson();

            LinhasOffline linhaOffline = gson.fromJson(json, LinhasOffline.class);

            Calendar calendar = Calendar.getInstance();
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

            List<String> currentList;
            // previsoes needs at least three entries: index 0 holds weekday times, 1 Saturday
            // times and 2 Sunday times.
            switch(dayOfWeek) {
                case Calendar.SUNDAY:
                    currentList = linhaOffline.previsoes.get(2).hora;
                    break;
                case Calendar.SATURDAY:
                    currentList = linhaOffline.previsoes.get(1).hora;
                    break;
                default:
                    currentList = linhaOffline.previsoes.get(0).hora;
                    break;
            }

            List<String> listPrevisoes = new ArrayList<String>();
            // Keeps, in list order, up to four times strictly later than now. Both sides are
            // parsed with the same HH:mm format, so only hour and minute are compared. For
            // example, at 14:05 the times 13:50, 14:05, 14:20, 14:40, 15:00, 15:30 and 16:00 give
            // 14:20, 14:40, 15:00 and 15:30.
            for (String hora : currentList) {
                DateFormat dateFormat = new SimpleDateFormat("HH:mm");
                try {
                    String time2 = calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);
                    Date compareTod = dateFormat.parse(time2);
                    Date d1 = dateFormat.parse(hora);
                    if (d1.after(compareTod)) {
                        listPrevisoes.add(hora);
                    }
                    if (listPrevisoes.size() == 4) {
                        break;
                    }
                } catch (ParseException e) {
                    // A time that can't be parsed ends the bind with an unchecked exception.
                    throw new RuntimeException(e);
                }
            }

            // When no later time remains today, a fixed message is shown in place of the times.
            if (listPrevisoes.size() == 0) {
                holder.Descricao.setText(Html.fromHtml("<font color=\"#696969\">Sem previsão nas próximas horas.</font>",
                        Html.FROM_HTML_MODE_COMPACT));
                holder.Descricao.setVisibility(View.VISIBLE);
            } else {
                holder.Descricao.setText(Html.fromHtml("<font color=\"#696969\">Próximos horários:</font> <b>" + String.join(", ", listPrevisoes) + "</b>",
                        Html.FROM_HTML_MODE_COMPACT));

                holder.Descricao.setVisibility(View.VISIBLE);
            }
        } else {
            // A line without a timetable shows no times, whatever the reused row showed before.
            holder.Descricao.setVisibility(View.GONE);
        }

        return row;
    }

    public Filter getFilter() {
        // The filter is made once and reused.
        if (mFilter == null) {
            mFilter = new ItemFilter();
        }
        return mFilter;
    }

    private class ViewHolder {
        protected TextView Nome;
        protected TextView Id;
        protected TextView Descricao;
        protected CheckBox Check;
    }

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Runs off the main thread and matches any part of nome, ignoring case. Checked state
            // sits on the items, so it survives filtering.
            FilterResults results = new FilterResults();

            final List<Linhas> list = listLinhas;

            int count = list.size();
            final List<Linhas> nlist = new ArrayList<Linhas>(count);

            if (constraint != null && constraint.length() > 0) {

                String constraintUpper = constraint.toString().toUpperCase();

                for (Linhas linhas : listLinhas) {
                    if (linhas.nome.toUpperCase().contains(constraintUpper)) {
                        nlist.add(linhas);
                        Log.v("VALUES LIST FILTER", String.valueOf(linhas.id));
                    }
                }
                results.values = nlist;
                results.count = nlist.size();

            } else {

                // A null or empty query gives back the full source list.
                results.values = listLinhas;
                results.count = listLinhas.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            filteredData = (List<Linhas>) results.values;
            // Zero matches invalidate the list; otherwise it is told to redraw.
            if (results.count == 0) {

                notifyDataSetInvalidated();

            } else {
                notifyDataSetChanged();

            }

        }

    }

    public List<Linhas> getListasSelecionadas() {

        // Only lines in the current filter result are counted, so a checked line hidden by the
        // search is left out.
        List<Linhas> listSelecionadas = new ArrayList<>();
        for (Linhas item : this.filteredData) {
            if (item.getChecked()) {
                listSelecionadas.add(item);
            }
        }
        return listSelecionadas;
    }

}
