/*
 * Fragment that lists the user's offline timetable favourites, stored as JSON under
 * "paradas_favoritas", opens their schedules on a tap and deletes them on a confirmed long press.
 * onCreateView parses the preferences once, keeps entries of type "offlineTimeTable" or
 * "offlineTimeTableMotherLine", and shows them through FavoritosAdapter. A tap gathers the
 * favourite's line ids, collects their timetables from the local database and starts
 * HorariosListLinhasMaeActivity. A deletion writes the remaining entries through
 * AsyncSetFavoritos, which stores them in preferences and sends them to the server.
 */
package app.lansator.activity;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.lansator.R;
import app.lansator.adapter.FavoritosAdapter;
import app.lansator.helper.Functions;
import app.lansator.model.LinhasOffline;
import app.lansator.model.PrevisaoOffline;
import app.lansator.model.SessaoFavorito;
import app.lansator.sqlite.DatabaseHelper;
import app.lansator.sqlite.Line;
import app.lansator.webservice.ApiAtu;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class HorariosFragment extends Fragment {

    /**
     * Argument keys used by newInstance; onCreate reads their values back into mParam1 and
     * mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    private SharedPreferences preferences;
    public HorariosFragment() {
        // Required empty public constructor
    }

    /**
     * The strings travel in the arguments bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static HorariosFragment newInstance(String param1, String param2) {
        HorariosFragment fragment = new HorariosFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View returnView = inflater.inflate(R.layout.fragment_horarios, container, false);
        // The fragment must be attached here, because getActivity() supplies the preferences.
        preferences = getActivity().getSharedPreferences("LANSATOR_INFO", Context.MODE_PRIVATE);

        String paradas_favoritas = preferences.getString("paradas_favoritas","");
        List<SessaoFavorito> items = new ArrayList<>();

        Gson gson = new Gson();
        // Malformed JSON is swallowed, and the list then stays empty, so no favourites are shown.
        try {
            if (!paradas_favoritas.equals(""))
                items = Arrays.asList(gson.fromJson(paradas_favoritas, SessaoFavorito[].class));
        }
        catch (Exception e){
        }

        List<SessaoFavorito> itensOffline = new ArrayList<>();

        for (SessaoFavorito f: items){
            if(f != null) {
                if (f.type != null) {
                    // Favourites of any other type, or with no type, are left out of this list.
                    if (f.type.equals("offlineTimeTable") || f.type.equals("offlineTimeTableMotherLine"))
                        itensOffline.add(f);
                }
            }
        }

        final ListView mList=returnView.findViewById(R.id.listView);
        FavoritosAdapter adapter = new FavoritosAdapter(getActivity(), R.layout.listview_item_row, itensOffline);
        mList.setAdapter(adapter);

        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Atenção!");
                builder.setMessage("Tem certeza que deseja excluir este favorito?");
                builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Preferences are read again at confirmation time, so entries of every
                        // type, not only the offline ones, are carried into the rewritten array.
                        String paradas_favoritas = preferences.getString("paradas_favoritas","");
                        List<SessaoFavorito> items = new ArrayList<>();

                        Gson gson = new Gson();
                        try {
                            if (!paradas_favoritas.equals(""))
                                items = Arrays.asList(gson.fromJson(paradas_favoritas, SessaoFavorito[].class));
                        }
                        catch (Exception e){
                        }

                        // Removal matches by alias, so every stored favourite with that alias
                        // goes, whatever its type; two entries named "Casa" are both removed.
                        String nomeRemoved = itensOffline.get(i).alias;

                        List<SessaoFavorito> itens_remocao =new ArrayList<>();

                        for (SessaoFavorito a : items) {

                            if (!a.alias.equals(nomeRemoved)) {
                                itens_remocao.add(a);
                            }
                        }

                        // The row is removed from the adapter and the list is bound again, so it
                        // disappears at once, before the server call returns.
                        SessaoFavorito alvo = adapter.getItem(i);
                        adapter.remove(alvo);
                        mList.setAdapter(adapter);

                        adapter.notifyDataSetChanged();

                        String newF = new Gson().toJson(itens_remocao);
                        AsyncSetFavoritos asyncSetFavoritos = new AsyncSetFavoritos();
                        asyncSetFavoritos._favoritos = newF;
                        // Code 2 makes a successful save show "<alias> removido com sucesso."
                        asyncSetFavoritos.Message(2, nomeRemoved);
                        asyncSetFavoritos.execute();


                    }
                });
                builder.setNegativeButton("Cancelar",new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();

                // Returning true consumes the long press, so the item click does not also fire.
                return true;
            }
        });

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {


                SessaoFavorito fav = (SessaoFavorito) parent.getItemAtPosition(position);

                List<Integer> selectedIds = null;

                // Mother-line favourites read idMotherLines; an entry that only has a non-empty
                // idLines gets those ids copied into it, in memory only and not in preferences.
                if(itensOffline.get(position).type.equals("offlineTimeTableMotherLine")) {
                    if(itensOffline.get(position).idMotherLines == null) {
                        if (itensOffline.get(position).idLines != null) {
                            if (itensOffline.get(position).idLines.size() > 0) {
                                itensOffline.get(position).idMotherLines = itensOffline.get(position).idLines;
                            }
                        }
                    }

                    selectedIds = itensOffline.get(position).idMotherLines;

                }
                else {
                    selectedIds = itensOffline.get(position).idLines;
                }


                ArrayList<String> idlinhas = new ArrayList<>();

                // A null or empty id list makes the tap do nothing.
                if(selectedIds != null)
                if(selectedIds.size() > 0) {

                    for (int i = 0; i < selectedIds.size(); i++) {
                        idlinhas.add(String.valueOf(selectedIds.get(i)));
                    }

                    DatabaseHelper db = new DatabaseHelper(getActivity());
                    // Only the first id is used to choose the path: if getAllLines returns any row
                    // for it, every row returned for each id adds its timetable, and the launch is
                    // marked as a mother line.
                    List<Line> listals = db.getAllLines(Integer.parseInt(Functions.getCidadeId(getActivity())),Integer.parseInt(idlinhas.get(0)));
                    List<PrevisaoOffline> listprev = new ArrayList<>();

                    boolean ehlinhamae = false;

                    if(listals.size() > 0)
                    {
                        ehlinhamae = true;
                        for (String element : idlinhas) {
                            List<Line> listalmae = db.getAllLines(Integer.parseInt(Functions.getCidadeId(getActivity())),Integer.parseInt(element));
                            for (Line la : listalmae) {
                                if (la != null)
                                if (la.timetable != null && !la.timetable.equals("")) {
                                    // The stored timetable is a bare JSON array, wrapped as
                                    // {"previsoes":...} so that Gson can fill LinhasOffline.
                                    String newJSON = "{\"previsoes\":" + la.timetable + "}";
                                    Gson gson = new Gson();
                                    listprev.addAll(gson.fromJson(newJSON, LinhasOffline.class).previsoes);
                                }
                            }
                        }
                    }
                    else
                    {
                        for (String element : idlinhas) {
                            // On this path the flag stays false for every id, and each id is read
                            // with getLine.
                            ehlinhamae = false;
                            Line l = db.getLine(Integer.parseInt(element));
                            if (l != null)
                            if (l.timetable != null && !l.timetable.equals("")) {
                                String newJSON = "{\"previsoes\":" + l.timetable + "}";
                                Gson gson = new Gson();
                                listprev.addAll(gson.fromJson(newJSON, LinhasOffline.class).previsoes);
                            }
                        }
                    }

                    List<String> tipo_horario = new ArrayList<>();

                    // The first distinct schedule type found is the one passed on, and 3 is sent
                    // when there are none.
                    for (PrevisaoOffline e:listprev) {
                        if(!tipo_horario.contains(e.tipo_horarios))
                            tipo_horario.add(e.tipo_horarios);
                    }

                    Intent i = new Intent(getActivity(), HorariosListLinhasMaeActivity.class);
                    // The header always uses the count form, even for one id, as in "1 linhas
                    // selecionadas."
                    i.putExtra("nome_linha_mae", selectedIds.size() + " linhas selecionadas.");
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                     i.putExtra("ids", idlinhas);

                    if(tipo_horario.size() == 0)
                        i.putExtra("tipo_horario", 3);
                    else
                        i.putExtra("tipo_horario", tipo_horario.get(0));

                    // These extras mark the launch as coming from a favourite in this fragment.
                    i.putExtra("ehfavorito", true);

                    i.putExtra("linha_mae", ehlinhamae);
                    i.putExtra("voltar", "HorariosFragment");

                    Bundle bundle_list_linha_mae = ActivityOptions.makeCustomAnimation(getActivity(), R.anim.slide_left, R.anim.slide_right).toBundle();

                    startActivity(i, bundle_list_linha_mae);

                }
            }
        });

        return returnView;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Fragment copy of the save task; it must be built while the fragment is attached, because its
     * context field calls getActivity() when the object is created.
     */
    public class AsyncSetFavoritos extends AsyncTask<Void, Void, String> {
        // Taken while the fragment is attached: the task may run after the user has left it.
        private final Context context = getActivity().getApplicationContext();
        private String _favoritos = "";
        private int _message = 0;
        private String _nomeFavorito = "";

        public void Message(int message, String nomeFavorito)
        {
            _message = message;
            _nomeFavorito = nomeFavorito;

        }

        @Override
        protected String doInBackground(Void... params) {
            Object resposta = null;
            // Raises the worker thread's priority before the preference write and the network
            // call.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
            Log.i("method", "AsyncSetFavoritos");

            //Shared Preferences
            preferences = context.getSharedPreferences("LANSATOR_INFO", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("paradas_favoritas", this._favoritos);
            edit.apply();

            try {
                try {
                    ApiAtu api = new ApiAtu();
                    resposta = api.SetFavoritos(Functions.getServerUrl(context), Functions.getCidadeId(context), this._favoritos, preferences.getString("token",""), Functions.getVersion(context));
                } catch (IOException e) {
                    Log.i("--->>> Error",e.getMessage());
                    Log.e("Exception (MA214)", e.getMessage(), e);

                    // Toasts are posted to the main looper because this code runs on the worker
                    // thread.
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "Ocorreu um problema! Código do erro: MA214", Toast.LENGTH_LONG).show());
                    return null;
                } catch (XmlPullParserException e) {
                    Log.i("--->>> Error",e.getMessage());
                    Log.e("Exception (MA214)", e.getMessage(), e);

                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "Ocorreu um problema! Código do erro: MA214", Toast.LENGTH_LONG).show());
                    return null;
                } catch (NullPointerException e) {
                    Log.i("--->>> Error",e.getMessage());
                    Log.e("Exception (MA214)", e.getMessage(), e);

                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "Ocorreu um problema! Código do erro: MA214", Toast.LENGTH_LONG).show());
                    return null;
                }

                if (resposta == null) {
                    return null;
                }
            }
            catch (Throwable e) {
                Log.e("Exception (MA214)", String.valueOf(e.getMessage()), e);
                return null;
            }

            return resposta.toString();
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String result) {
            // An empty reply or "Não logado!" counts as a failure, so no toast is shown; any other
            // text counts as success.
            if (result != null && !result.isEmpty() && !result.equals("Não logado!")) {
                if (_message == 1)
                    Toast.makeText(context, "Favorito salvo!", Toast.LENGTH_SHORT).show();
                else if (_message == 2)
                    Toast.makeText(context, (_nomeFavorito + " removido com sucesso."), Toast.LENGTH_SHORT).show();

            }
        }
    }

}
