/*
 * Shows the lines of the favourite city from the local database in a filterable, multi-select
 * list, and lets the user open their offline timetables or save the selection as a favourite.
 * onCreate wires it all together. The single adapter is shared by the search box, the
 * view-timetables button and the favourite dialog, and each of them reads its current selection.
 * Viewing parses each selected line's stored timetable JSON to pick a schedule type, then starts
 * HorariosListLinhasMaeActivity with the ids. Saving appends an "offlineTimeTable" entry to the
 * JSON array under "paradas_favoritas" and gives the whole array to AsyncSetFavoritos, which
 * writes it to preferences and then sends it to the server.
 */
package app.lansator.activity;

import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.lansator.R;
import app.lansator.adapter.LinhasAdapter;
import app.lansator.components.connectionValidation;
import app.lansator.helper.Functions;
import app.lansator.model.Linhas;
import app.lansator.model.LinhasOffline;
import app.lansator.model.PrevisaoOffline;
import app.lansator.model.SessaoFavorito;
import app.lansator.sqlite.DatabaseHelper;
import app.lansator.sqlite.Line;
import app.lansator.webservice.ApiAtu;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class HorariosActivity extends BaseActivity {
    private FirebaseAuth mAuth;
    /**
     * Line ids from the launching intent, handed unchanged to the adapter; null when the extra is
     * absent.
     */
    private ArrayList<String> ids;
    private SharedPreferences preferences;
    private LocationManager _locationManager;
    public Dialog dialog;
    private DatabaseHelper db;
    /**
     * When true and the user is signed in without being anonymous, the favourite dialog opens as
     * soon as the screen is built.
     */
    private boolean favorito_open = false;

    private ListView mList;
    // Remembers the ListView position for the BACK button
    private static Parcelable parcelable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.addContentView(R.layout.activity_horarios_new );
        super.addInclude(R.layout.app_bar_activity_maps_blue_horarios);

        mAuth = FirebaseAuth.getInstance();

        preferences = getSharedPreferences("LANSATOR_INFO", Context.MODE_PRIVATE);

        // A stored timestamp of 0 means no load has been recorded, so the label keeps its layout
        // visibility.
        if (preferences != null && preferences.getLong("data_hora_loading", 0) != 0) {
            TextView tvUltimaAtualizacao = findViewById(R.id.tvInfoAtualizacao);
            Date date = new Date(preferences.getLong("data_hora_loading",0));
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            // The shown time is one hour earlier than the stored one; for example, a stored 14:30
            // is displayed as 13:30.
            c.add(Calendar.HOUR,-1);
            tvUltimaAtualizacao.setText("Última atualização: " + DateFormat.format("dd/MM/yyyy HH:mm",  c));

            tvUltimaAtualizacao.setVisibility(View.VISIBLE);
        }

        Intent intent = getIntent();
        ids = intent.getStringArrayListExtra("ids");
        favorito_open = intent.getBooleanExtra("favorito_open", false);

        db = new DatabaseHelper(getApplicationContext());
        // "cityfavorite" must hold an integer string, because Integer.parseInt throws
        // NumberFormatException on the "" default.
        List<Linhas> itens = db.getAllLinhas(Integer.parseInt(preferences.getString("cityfavorite","")),0);

        ArrayList<Linhas> linhasArray = new ArrayList<>();
        linhasArray.addAll(itens);
         // The adapter gets a new ArrayList holding the query result, not the list returned by the
         // database helper.
         final LinhasAdapter adapter = new LinhasAdapter(HorariosActivity.this, R.layout.listview_linhas_item_row_offline, linhasArray, ids);

        mList=findViewById(R.id.menuList);

        View navLayout = findViewById(R.id.emptyMenuLinhas);
        // The empty view also shows when a search filter leaves no rows.
        mList.setEmptyView(navLayout);
        mList.setFastScrollEnabled(true);
        mList.setFastScrollAlwaysVisible(false);

        mList.setAdapter(adapter);

        final SearchView btn_pesquisa_linha = findViewById(R.id.inputSearch);
        btn_pesquisa_linha.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing extra, since the list is already filtered while the user
                // types.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each text change re-runs the adapter's filter, and returning false leaves the
                // SearchView's default handling in place.
                adapter.getFilter().filter(newText);
                return false;
            }
        });

        ImageButton btnVerHorarios = findViewById(R.id.btnVerHorarios);
        btnVerHorarios.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no selection, the else branch only shows a toast and no activity is
                // started.
                List<Linhas> linhasSelecionadas = adapter.getListasSelecionadas();
                ArrayList<String> idlinhas = new ArrayList<>();
                if(linhasSelecionadas.size() > 0) {

                    for (int i = 0; i < linhasSelecionadas.size(); i++) {
                        Log.i("", "selecionado " + linhasSelecionadas.get(i).nome);

                        idlinhas.add(String.valueOf(linhasSelecionadas.get(i).id));
                    }

                    List<PrevisaoOffline> listprev = new ArrayList<>();
                    for (String element : idlinhas) {
                        // An id with no row, or a line with a null or empty timetable, adds
                        // nothing to listprev.
                        Line l = db.getLine(Integer.parseInt(element));
                        if(l != null)
                        if(l.timetable != null && !l.timetable.equals("")) {
                            // The timetable column holds a bare JSON array, so it is wrapped as an
                            // object for Gson to fill LinhasOffline.previsoes; for example,
                            // "[{..},{..}]" becomes "{\"previsoes\":[{..},{..}]}".
                            String newJSON = "{\"previsoes\":"+l.timetable+"}";
                            Gson gson = new Gson();
                            listprev.addAll(gson.fromJson(newJSON,LinhasOffline.class).previsoes);
                        }
                    }

                    List<String> tipo_horario = new ArrayList<>();

                    // Collects the distinct schedule types in first-seen order; for example, types
                    // A, B, A give [A, B], so A is the one sent.
                    for (PrevisaoOffline e:listprev) {
                        if(!tipo_horario.contains(e.tipo_horarios))
                            tipo_horario.add(e.tipo_horarios);

                    }
                    Intent i = new Intent(HorariosActivity.this, HorariosListLinhasMaeActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // Only the first schedule type is passed on. When the selected lines have no
                    // timetable entry, tipo_horario is the int 3, as HorariosFragment sends it.
                    if(tipo_horario.size() == 0)
                        i.putExtra("tipo_horario", 3);
                    else
                        i.putExtra("tipo_horario", tipo_horario.get(0));

                    // Tells the target activity that these are plain lines picked here, not a
                    // mother line.
                    i.putExtra("linha_mae", false);

                     i.putExtra("ids", idlinhas);
                    // A single line uses its own name as the header; three lines give "3 linhas
                    // selecionadas."
                    if(linhasSelecionadas.size() == 1)
                        i.putExtra("nome_linha_mae", linhasSelecionadas.get(0).nome);
                    else
                        i.putExtra("nome_linha_mae", linhasSelecionadas.size() + " linhas selecionadas.");

                    Bundle bundle_list_linha_mae = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_left, R.anim.slide_right).toBundle();

                    startActivity(i, bundle_list_linha_mae);
                }
                else
                {
                    Toast.makeText(HorariosActivity.this,"Selecione ao menos uma linha.", Toast.LENGTH_LONG).show();
                }
            }
        });

        ImageButton btnFavoritos = findViewById(R.id.btnVerFavoritos);
        btnFavoritos.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Read again on every click, so the dialog works on the favourites as stored at
                // that moment.
                String paradas_favoritas = preferences.getString("paradas_favoritas","");

                List<SessaoFavorito> items = new ArrayList<>();
                List<SessaoFavorito> itensOffline = new ArrayList<>();

                Gson gson = new Gson();

                if (!paradas_favoritas.equals("")) {
                    // Arrays.asList returns a fixed-size view, so this list is only read and never
                    // added to.
                    items = Arrays.asList(gson.fromJson(paradas_favoritas, SessaoFavorito[].class));
                }

                for (SessaoFavorito f: items){
                    if(f != null) {
                        if (f.type != null) {
                            if (f.type.equals("offlineTimeTable"))
                                itensOffline.add(f);
                        }
                    }
                }

                // A new dialog is built on each click and kept in the public field, so the save
                // handler can dismiss it.
                dialog = new Dialog(HorariosActivity.this);
                dialog.setContentView(R.layout.dialog_favorito_offline);
                // The fragment goes with the dialog, so that the layout can add it again next time.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentFavoritos);
                        if (fragment != null)
                            getSupportFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
                    }
                });
                final EditText etApelido = dialog.findViewById(R.id.etApelido_Dialog);
                dialog.findViewById(R.id.bSalvar_Dialog).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String apelido = etApelido.getText().toString();
                        List<Linhas> selecionadas = adapter.getListasSelecionadas();
                        // The alias is checked before the selection, so an empty alias is reported
                        // even when no line is chosen.
                        if (apelido.equals("")) {
                            Toast.makeText(HorariosActivity.this, "Informe o apelido!", Toast.LENGTH_LONG).show();
                        } else if (selecionadas.isEmpty()) {
                            Toast.makeText(HorariosActivity.this, "Selecione ao menos uma linha.", Toast.LENGTH_LONG).show();
                        } else {
                            // The "offlineTimeTable" type is what both this screen and
                            // HorariosFragment filter on to list the entry.
                            SessaoFavorito favorito = new SessaoFavorito(apelido, 0, 0, "offlineTimeTable");
                            favorito.idLines = new ArrayList<>();
                            for (Linhas l : selecionadas)
                                favorito.idLines.add(l.id);
                            List<SessaoFavorito> todos = new ArrayList<>();
                            // The list is rebuilt from the string read when the favourites button
                            // was clicked, and the new entry is appended at the end, so entries
                            // with the same alias are kept side by side.
                            if (!paradas_favoritas.equals(""))
                                todos.addAll(Arrays.asList(gson.fromJson(paradas_favoritas, SessaoFavorito[].class)));
                            todos.add(favorito);
                            // The task must get the JSON and its message code before execute();
                            // code 1 shows "Favorito salvo!" when the request succeeds.
                            AsyncSetFavoritos task = new AsyncSetFavoritos();
                            task._favoritos = gson.toJson(todos);
                            task.Message(1, apelido);
                            task.execute();
                            // Dismissing fires the listener above, which removes the embedded
                            // favourites fragment.
                            dialog.dismiss();
                        }
                    }
                });
                dialog.show();
            }
        });

        // Favourites are offered only to Firebase users who are signed in and not anonymous;
        // anyone else never sees the button.
        if(mAuth.getCurrentUser() != null && !mAuth.getCurrentUser().isAnonymous()) {
            btnFavoritos.setVisibility(View.VISIBLE);
            if(favorito_open)
                btnFavoritos.performClick();
        }
        else
            btnFavoritos.setVisibility(View.GONE);

        TextView tvVoltar = findViewById(R.id.tvVoltar);
        tvVoltar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }
    @Override
    public void onBackPressed() {
        // Closes this activity directly, so the back key and the tvVoltar link behave the same.
        finish();
    }

    /**
     * Save list state
     */
    @Override
    public void onPause() {
        Log.d("TAG", "onPause");
        // The field is static, so a later instance of this activity restores the scroll position
        // saved by an earlier one.
        parcelable = mList.onSaveInstanceState();
        super.onPause();
    }
    /**
     * Restore list state.
     */
    @Override
    public void onResume() {
        Log.d("TAG", "onResume");
        // Restore previous state (including selected item index and scroll position)
        if(parcelable != null) {
            // Reapplies the saved ListView state, including selection and scroll, before the
            // superclass resumes.
            mList.onRestoreInstanceState(parcelable);
        }
        super.onResume();
    }

    /**
     * Inner task that saves a favourites JSON array locally and on the server; it uses the
     * enclosing activity for context and toasts.
     */
    public class AsyncSetFavoritos extends AsyncTask<Void, Void, String> {
        private String _favoritos = "";
        private int _message = 0;
        private String _nomeFavorito = "";

        public void Message(int message, String nomeFavorito)
        {
            _message = message;
            _nomeFavorito = nomeFavorito;

        }

        protected void onPreExecute(){
            Log.i("", "onPreExecute");
            // Before the background work starts, the task hands itself and the activity to
            // connectionValidation.
            connectionValidation cv = new connectionValidation(HorariosActivity.this, HorariosActivity.this.getApplicationContext(), AsyncSetFavoritos.this);
            cv.getStatus();
        }

        protected String doInBackground(Void... args) {
            Object resposta = null;
            Log.i("", "doInBackground");

            //Shared Preferences
            preferences = getApplicationContext().getSharedPreferences("LANSATOR_INFO", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("paradas_favoritas", this._favoritos);
            edit.apply();

            try {
                try {
                    ApiAtu api = new ApiAtu();
                    // A missing token is sent as an empty string.
                    resposta = api.SetFavoritos(Functions.getServerUrl(HorariosActivity.this), Functions.getCidadeId(HorariosActivity.this), this._favoritos, preferences.getString("token",""), Functions.getVersion(HorariosActivity.this));
                } catch (IOException e) {
                    Log.i("--->>> Error",e.getMessage());
                    Log.e("Exception (MA214)", e.getMessage(), e);

                    // doInBackground runs off the main thread, so the error toast is posted with
                    // runOnUiThread.
                    runOnUiThread(() -> Toast.makeText(HorariosActivity.this, "Ocorreu um problema! Código do erro: MA214", Toast.LENGTH_LONG).show());
                    return null;
                } catch (XmlPullParserException e) {
                    Log.i("--->>> Error",e.getMessage());
                    Log.e("Exception (MA214)", e.getMessage(), e);

                    runOnUiThread(() -> Toast.makeText(HorariosActivity.this, "Ocorreu um problema! Código do erro: MA214", Toast.LENGTH_LONG).show());
                    return null;
                } catch (NullPointerException e) {
                    Log.i("--->>> Error",e.getMessage());
                    Log.e("Exception (MA214)", e.getMessage(), e);

                    runOnUiThread(() -> Toast.makeText(HorariosActivity.this, "Ocorreu um problema! Código do erro: MA214", Toast.LENGTH_LONG).show());
                    return null;
                }

                // A null response ends the task without a toast.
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

        protected void onPostExecute(String result) {
            // "Não logado!" or an empty reply counts as a failure; any other text counts as
            // success, and code 2 shows a removal message.
            if (result != null && !result.isEmpty() && !result.equals("Não logado!")) {
                if (_message == 1)
                    Toast.makeText(HorariosActivity.this, "Favorito salvo!", Toast.LENGTH_SHORT).show();
                else if (_message == 2)
                    Toast.makeText(HorariosActivity.this, (_nomeFavorito + " removido com sucesso."), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
