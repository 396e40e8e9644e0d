/*
 * Launch screen that sends the user through the welcome and terms screens, signs in with Firebase
 * Authentication and then runs a chain of background tasks. Those tasks refresh cached cities,
 * lines, favourites, the push token and holidays before the main screen opens. onCreate checks
 * stored preference flags in order and builds an auth-state listener, which onStart attaches. When
 * the listener fires it removes itself, obtains a user (from stored credentials, anonymously or
 * the current one) and saves an ID token into the LANSATOR_INFO preferences. IniciarCarregamento
 * then picks a full reload or the short push-token and holiday path, and each AsyncTask starts the
 * next from its onPostExecute, so the steps run one after another over the same preferences and
 * database.
 */
package app.lansator.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.lansator.R;
import app.lansator.components.connectionValidation;
import app.lansator.firebase.FirebaseMaster;
import app.lansator.helper.Functions;
import app.lansator.model.Linhas;
import app.lansator.model.RetornoFeriados;
import app.lansator.model.SessaoFavorito;
import app.lansator.sqlite.City;
import app.lansator.sqlite.DatabaseHelper;
import app.lansator.sqlite.LineMother;
import app.lansator.webservice.ApiAtu;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.SignInMethodQueryResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Every network task below reads the ID token from the "token" preference, so the sign-in
 * callbacks must store it before IniciarCarregamento starts the chain.
 */
public class SplashActivity extends Activity {

    private static final String TAG = "ContentValues";

    /**
     * Dialog built only by the SP100 failure path in onCreate; its retry button calls finish() and
     * then starts the same intent again.
     */
    private Dialog dialog;
    /**
     * Delay in milliseconds between the holiday step finishing and the final navigation, handed to
     * Handler.postDelayed in AsyncGetFeriados.
     */
    private static int SPLASH_TIME_OUT = 100;

    /**
     * Static, so it is shared by every instance of this activity: onPause sets it, while onResume
     * and onDestroy clear it. onStart reads it to decide whether to attach the auth listener
     * again.
     */
    private static boolean _background;

    /**
     * Opened in onCreate on LANSATOR_INFO; the holiday and favourite tasks reopen the same file
     * through the application context before writing.
     */
    private SharedPreferences _pref;
    /**
     * Each writer creates a new editor and applies it at once; the field only holds whichever
     * editor was created last.
     */
    private SharedPreferences.Editor _pref_edit;

    /**
     * Set only by AsyncLinhas from the database batch result and passed as an extra in the final
     * navigation intent.
     */
    private String _listaIds;

    private FirebaseAuth mAuth;
    /**
     * Built in onCreate only after every onboarding check passes; it stays null when onCreate
     * returns early, and then onStart and onStop skip it.
     */
    private FirebaseAuth.AuthStateListener mAuthStateListener;

    /**
     * Status line that each task's onPreExecute overwrites, so it shows which step of the chain is
     * running.
     */
    private TextView tvSumario;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The whole routing decision happens here: a notification launch goes straight to the
        // detail screen, and otherwise preference flags pick welcome, destination welcome or terms
        // screens, or the auth-driven loading chain.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_2);

        View scrollView = findViewById(R.id.root_scroll);
        ViewCompat.setOnApplyWindowInsetsListener(scrollView, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                // Apply bottom inset as padding to the scrollview root
                view.setPadding(0, 0, 0, systemBars.bottom);
                // Return insets so they may be consumed by descendants if necessary
                return insets;
            }
        });

        // Looked up before any branch, because every AsyncTask's onPreExecute writes progress text
        // into it.
        tvSumario = findViewById(R.id.tvSumario);

        Intent in = getIntent();
        // A launch is treated as a notification tap when the boolean extra intent_bool is true or
        // a non-empty string extra "id" is present. Either case skips sign-in and loading
        // completely.
        if (in.getBooleanExtra("intent_bool", false) || (in.getStringExtra("id") != null && !in.getStringExtra("id").equals(""))) {
            Intent i = new Intent(SplashActivity.this, NotificacoesDetalhesActivity.class);
            // The string "id" takes precedence: "42" is parsed to 42. Without it, the int extra
            // intent_id is forwarded, defaulting to 0.
            if (in.getStringExtra("id") != null && !in.getStringExtra("id").equals(""))
                i.putExtra("intent_id", Integer.parseInt(in.getStringExtra("id")));
            else
                i.putExtra("intent_id", in.getIntExtra("intent_id", 0));
            // This branch does not call finish(), so the splash stays on the back stack under the
            // detail screen, and since no auth listener is built, onStart does nothing for it.
            startActivity(i);
        } else {
            // Any exception thrown while building this path, including the preference checks and
            // listener creation, lands in the SP100 dialog below.
            try {
                TextView tv = findViewById(R.id.tvAppVersion);
                tv.setText("Versão " + Functions.getVersionName(SplashActivity.this));

                mAuth = FirebaseAuth.getInstance();

                Log.i("... Rastro ...", "onCreate.conexao");
                // When getStatus() reports false, onCreate returns before creating the listener,
                // so no sign-in or loading happens in this instance.
                connectionValidation instance = new connectionValidation(SplashActivity.this,SplashActivity.this.getApplicationContext());
                if (!instance.getStatus())
                    return;

                _pref = getSharedPreferences("LANSATOR_INFO", Context.MODE_PRIVATE);

                Log.i("... Rastro ...", "onCreate.tutorial");
                // A stored "help" of false, which is also the default on first run, sends the user
                // to WelcomeActivity and ends this screen.
                Boolean help = _pref.getBoolean("help", false);
                if (help == null || help == false) {
                    Intent i = new Intent(this, WelcomeActivity.class);
                    startActivity(i);
                    finish();
                    return;
                }

                Boolean help_destino = _pref.getBoolean("help_destino", false);
                // The destination introduction is shown only to a signed-in, non-anonymous user
                // who has not yet seen it; anonymous or signed-out users go on to the terms check.
                if (help_destino == null || help_destino == false) {
                    if (mAuth != null && mAuth.getCurrentUser() != null && !mAuth.getCurrentUser().isAnonymous()) {
                        Intent i = new Intent(this, WelcomeDestinoActivity.class);
                        startActivity(i);
                        finish();
                        return;
                    }
                }

                Log.i("... Rastro ...", "onCreate.termos");
                String termos = _pref.getString("termosdeuso", "");
                // With no terms acceptance stored, getString hands back its "" default and the
                // terms screen is opened before any sign-in.
                if (termos == null || termos == "") {
                    Intent i = new Intent(this, TermoUsoActivity.class);
                    startActivity(i);
                    finish();
                    return;
                }

                // Runs on every launch that gets past the onboarding checks, before
                // authentication, so the departure time is set to now even if loading later fails.
                InicializaConfiguracaoDestino();

                Log.i("... Rastro ...", "onCreate.FirebaseAuth.AuthStateListener");
                // The listener is only created here; onStart attaches it. Its first call reports
                // the current auth state and picks one of three paths: stored credentials,
                // anonymous sign-in or token refresh for an existing user.
                mAuthStateListener = new FirebaseAuth.AuthStateListener() {
                    @Override
                    public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {

                        FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

                        //detach listener
                        firebaseAuth.removeAuthStateListener(this);

                        if (firebaseUser == null) {
                            Log.i("... Rastro ...", "onCreate.FirebaseAuth.AuthStateListener.não.logado");

                            // Both a stored e-mail and a stored password are needed to try the
                            // e-mail path; if either is empty the user signs in anonymously
                            // instead.
                            if (!(_pref.getString("email", "").equals("")) && !(_pref.getString("senha", "").equals(""))) {

                                final String email = _pref.getString("email", "");
                                final String password = _pref.getString("senha", "");
                                // The password serves this sign-in only: the account keeps the session.
                                _pref.edit().remove("senha").apply();

                                // The list of sign-in methods decides between signing in and
                                // creating the account: a non-empty list means the e-mail is
                                // already registered.
                                mAuth.fetchSignInMethodsForEmail(email)
                                        .addOnCompleteListener(new OnCompleteListener<SignInMethodQueryResult>() {
                                            @Override
                                            public void onComplete(@NonNull Task<SignInMethodQueryResult> task) {
                                                // A failed lookup only logs; nothing further starts,
                                                // so the loading chain does not run in this case.
                                                if (!task.isSuccessful()) {
                                                    Log.e(TAG, "fetchSignInMethodsForEmail:failure", task.getException());
                                                    return;
                                                }
                                                if (!task.getResult().getSignInMethods().isEmpty()) {
                                                    //existing email
                                                    mAuth.signInWithEmailAndPassword(email, password)
                                                            .addOnCompleteListener(SplashActivity.this, new OnCompleteListener<AuthResult>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<AuthResult> _task) {
                                                                    try {
                                                                        if (_task.isSuccessful()) {
                                                                            // Sign in success, update UI with the signed-in user's information
                                                                            Log.e(TAG, "signInWithEmail:success");
                                                                            FirebaseUser user = _task.getResult().getUser();

                                                                            _pref_edit = _pref.edit();
                                                                            // The ID token is read straight off the user's token
                                                                            // task inside the try, so any exception while
                                                                            // reading it goes to the SP101 catch and its toast,
                                                                            // and loading is not started.
                                                                            _pref_edit.putString("token", _task.getResult().getUser().getIdToken(false).getResult().getToken());
                                                                            _pref_edit.apply();

                                                                            //Carrega cidades e linhas
                                                                            IniciarCarregamento();
                                                                        } else {
                                                                            // On a failed sign-in only a log is written;
                                                                            // IniciarCarregamento is not called, so the splash
                                                                            // stays on its status text.
                                                                            Log.e(TAG, "signInWithEmail:failure", _task.getException());
                                                                        }
                                                                    } catch (Exception ex) {
                                                                        Log.e("Exception (SP101)", "onComplete: Exception " + ex.getMessage(), ex);
                                                                        Toast.makeText(SplashActivity.this, "Ocorreu um problema! Código do erro: SP101", Toast.LENGTH_LONG).show();
                                                                    }
                                                                }
                                                            });
                                                } else {
                                                    //new email (maybe)
                                                    mAuth.createUserWithEmailAndPassword(email, password)
                                                            .addOnCompleteListener(SplashActivity.this, new OnCompleteListener<AuthResult>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<AuthResult> _task) {
                                                                    try {
                                                                        if (_task.isSuccessful()) {
                                                                            // Sign in success, update UI with the signed-in user's information
                                                                            Log.e(TAG, "createUserWithEmail:success");
                                                                            // After account creation the e-mail is kept, the
                                                                            // password removed again, and the token, a
                                                                            // transition flag and the current
                                                                            // FirebaseMaster.VERSION_CODE are stored together in
                                                                            // one apply.
                                                                            FirebaseUser user = _task.getResult().getUser();
                                                                            _pref_edit = _pref.edit();
                                                                            _pref_edit.putString("email", email);
                                                                            _pref_edit.remove("senha");
                                                                            _pref_edit.putString("token", _task.getResult().getUser().getIdToken(false).getResult().getToken());
                                                                            _pref_edit.putString("transicao", "true");
                                                                            _pref_edit.putString("version_code", String.valueOf(FirebaseMaster.VERSION_CODE));
                                                                            _pref_edit.apply();

                                                                            // Loading starts in all three outcomes: verification
                                                                            // mail sent, sending failed (with a toast) or the
                                                                            // address already verified.
                                                                            if (!user.isEmailVerified()) {
                                                                                user.sendEmailVerification()
                                                                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                            @Override
                                                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                                                if (task.isSuccessful()) {
                                                                                                    Log.w(TAG, "sendEmailVerification:success");

                                                                                                    //Carrega cidades e linhas
                                                                                                    IniciarCarregamento();
                                                                                                } else {
                                                                                                    Log.w(TAG, "sendEmailVerification:failure", task.getException());
                                                                                                    Toast.makeText(SplashActivity.this, "Falha ao enviar o link de validação do e-mail.", Toast.LENGTH_SHORT).show();
                                                                                                    IniciarCarregamento();
                                                                                                }
                                                                                            }
                                                                                        });
                                                                            } else {
                                                                                IniciarCarregamento();
                                                                            }
                                                                        } else {
                                                                            // If sign in fails, display a message to the user.
                                                                            Log.e(TAG, "createUserWithEmail:failure", _task.getException());
                                                                            // Account creation failure shows a toast and does
                                                                            // not start loading.
                                                                            Toast.makeText(SplashActivity.this, "Falha ao criar a conta. Tente novamente mais tarde.", Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    } catch (Exception ex) {
                                                                        Log.e("Exception (SP102)", "onComplete: Exception " + ex.getMessage(), ex);
                                                                        Toast.makeText(SplashActivity.this, "Ocorreu um problema! Código do erro: SP102", Toast.LENGTH_LONG).show();
                                                                    }
                                                                }
                                                            });
                                                }
                                            }
                                        });
                            } else {
                                // Used when no full stored credentials exist, so a user can reach
                                // the main content without an account; the final navigation later
                                // sends anonymous users to HomeLoginCadastroActivity.
                                mAuth.signInAnonymously()
                                        .addOnCompleteListener(SplashActivity.this, new OnCompleteListener<AuthResult>() {
                                            @Override
                                            public void onComplete(@NonNull Task<AuthResult> task) {
                                                try {
                                                    if (task.isSuccessful()) {
                                                        // Sign in success, update UI with the signed-in user's information
                                                        Log.e(TAG, "signInAnonymously:success");
                                                        Log.e("---> USER ID: ", mAuth.getCurrentUser().getUid());

                                                        _pref_edit = _pref.edit();
                                                        // Blanking e-mail and password here means a later
                                                        // launch with no current user goes down this
                                                        // anonymous path again.
                                                        _pref_edit.putString("email", "");
                                                        _pref_edit.putString("senha", "");
                                                        _pref_edit.putString("token", task.getResult().getUser().getIdToken(false).getResult().getToken());
                                                        _pref_edit.apply();

                                                        //Carrega cidades e linhas
                                                        IniciarCarregamento();
                                                    } else {
                                                        Log.e(TAG, "signInAnonymously:failure", task.getException());
                                                    }
                                                } catch (Exception ex) {
                                                    Log.e("Exception (SP103)", "onComplete: Exception " + ex.getMessage(), ex);
                                                    Toast.makeText(SplashActivity.this, "Ocorreu um problema! Código do erro: SP103", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                            }
                        } else {
                            Log.i("... Rastro ...", "onCreate.FirebaseAuth.AuthStateListener.logado");

                            // Passing true forces a fresh ID token from the server rather than a
                            // cached one, so the token saved for the API calls is current.
                            firebaseUser.getIdToken(true)
                                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                                            try {
                                                if (task.isSuccessful()) {
                                                    FirebaseUser user = mAuth.getCurrentUser();
                                                    Log.i("... Rastro ...", "onCreate.FirebaseAuth.AuthStateListener.logado.getIdToken");

                                                    _pref_edit = _pref.edit();
                                                    // The refreshed token replaces the stored one before
                                                    // IniciarCarregamento, since every task in the chain
                                                    // sends it.
                                                    _pref_edit.putString("token", task.getResult().getToken());
                                                    _pref_edit.apply();

                                                    //Carrega cidades e linhas
                                                    Log.i("... Rastro ...", "onCreate.FirebaseAuth.AuthStateListener.logado.getIdToken.AsyncCidades");
                                                    IniciarCarregamento();

                                                } else {
                                                    // When the refresh task is unsuccessful only the
                                                    // error is logged and loading does not start.
                                                    Log.e("---> Exception token: ", task.getException().toString());
                                                }
                                            } catch (Exception ex) {
                                                Log.e("Exception (SP104)", "onComplete: Exception " + ex.getMessage(), ex);
                                            }
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception exception) {
                                            Log.e("---> Exception token: ", exception.toString());
                                        }
                                    });
                        }
                    }
                };
            } catch (Exception ex) {
                // Only the message is logged here, while the dialog gives the user a retry that
                // restarts the activity with its original intent.
                Log.e("Exception (SP100)", "Error: " + ex.getMessage());

                dialog = new Dialog(this);

                dialog.setContentView(R.layout.dialog_orange);
                // Not cancelable, so the user can only leave through the retry button.
                dialog.setCancelable(false);

                TextView tvTitulo = dialog.findViewById(R.id.tvTitulo_Dialog);
                tvTitulo.setText("Ops!");

                TextView tvMensagem = dialog.findViewById(R.id.tvMensagem_Dialog);
                tvMensagem.setText("Ocorreu algum problema ao carregar o aplicativo (Código: SP100)");

                Button btnOK = dialog.findViewById(R.id.bConfirmar_Dialog);
                btnOK.setText("Tentar Novamente");
                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        // getIntent() is read before finish() so the restarted activity gets the
                        // same extras, including any notification id.
                        Intent intent = getIntent();
                        finish();
                        startActivity(intent);
                    }
                });

                dialog.show();
            }
        }
    }

    /**
     * Leaving this empty, without calling super, keeps the back key from closing the splash while
     * sign-in and loading run.
     */
    @Override
    public void onBackPressed() {
        //DO NOTHING
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on resume so a later onStart of a fresh launch can attach the listener.
        _background = false;
        Log.i("... Rastro ...", "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set on pause; because onStart runs before onResume, a restart after a pause sees true
        // and does not attach the listener again, so the auth flow is not repeated.
        _background = true;
        Log.i("... Rastro ...", "onPause");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("... Rastro ...", "onStart");
        // Attaches only when onCreate built the listener and the activity was not paused before
        // this start.
        if (mAuthStateListener != null && !_background) {
            mAuth.addAuthStateListener(mAuthStateListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so the next instance of this activity, which shares this static flag, starts as
        // not in background.
        _background = false;
        Log.i("... Rastro ...", "onDestroy");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("... Rastro ...", "onStop");
        // Paired with onStart; removing a listener that already removed itself in its callback is
        // harmless.
        if (mAuthStateListener != null) {
            mAuth.removeAuthStateListener(mAuthStateListener);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        intent.getStringExtra("user_id");
    }

    /**
     * Writes destination search defaults into preferences. The departure time is reset to the
     * current time on every call, for example 9:05 becomes "09:05"; the other defaults are written
     * only when no departure time exists yet.
     */
    private void InicializaConfiguracaoDestino() {
        Calendar time = Calendar.getInstance();
        int hour = time.get(Calendar.HOUR_OF_DAY);
        int minute = time.get(Calendar.MINUTE);

        // A missing departure time marks the first run, so tolerance "30", maximum distance "500"
        // and both transport types are seeded once; later runs keep whatever the user changed.
        if (_pref.getString("destino_config_hora_saida", null) == null) {
            _pref_edit = _pref.edit();
            _pref_edit.putString("destino_config_hora_saida", String.format("%02d:%02d", hour, minute));
            _pref_edit.putString("destino_config_tolerancia_saida", "30");
            _pref_edit.putString("destino_config_maxima_distancia", "500");
            _pref_edit.putBoolean("destino_config_tipo_transporte_coletivo", true);
            _pref_edit.putBoolean("destino_config_tipo_transporte_seletivo", true);
            _pref_edit.apply();
        } else {
            _pref_edit = _pref.edit();
            _pref_edit.putString("destino_config_hora_saida", String.format("%02d:%02d", hour, minute));
            _pref_edit.apply();
        }
    }

    /**
     * Chooses how much to reload. The full chain is AsyncCidades, AsyncLinhasMae, AsyncLinhas,
     * optionally AsyncGetFavoritos, then AtualizarPushToken and AsyncGetFeriados; the short path
     * starts at AtualizarPushToken.
     */
    private void IniciarCarregamento() {
        //Carrega cidades e linhas
        if (_pref != null && _pref.getLong("data_hora_loading", 0) == 0) {
            new AsyncCidades().execute();
        } else {
            Date dtHojeDate = new Date();
            Date dtLoadingDate = new Date(_pref.getLong("data_hora_loading", 0));

            // Example: loading finished at 10:00 stores 11:00; a launch at 10:30 takes the short
            // path, and a launch at 11:05 reloads everything.
            if (dtLoadingDate.getTime() < dtHojeDate.getTime()) {
                new AsyncCidades().execute();
            } else {
                // Only a successful, non-null messaging token continues to AtualizarPushToken;
                // otherwise nothing further is started from here.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        String token = task.getResult();
                        new AtualizarPushToken().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token);
                    }
                });
            }
        }
    }

    /**
     * First step of the full reload: downloads the city list, writes it to SQLite and then either
     * sends the user to pick a city or continues with the mother lines.
     */
    private class AsyncCidades extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            Log.i("... Rastro ...", "AsyncCidades.onPreExecute");
            tvSumario.setText("Atualizando cidades...");
        }

        protected String doInBackground(String... param) {
            Log.i("... Rastro ...", "AsyncCidades.doInBackground");
            Log.i("AsyncCidades", "doInBackground");
            Object response = null;
            try {
                try {
                    // Runs on the background thread, so the error toasts below are posted back
                    // with runOnUiThread.
                    response = new ApiAtu().GetCidades(_pref.getString("token", ""), Functions.getVersion(SplashActivity.this));
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("Exception (SP209)", e.getMessage(), e);
                    runOnUiThread(() -> Toast.makeText(SplashActivity.this, "Ocorreu um problema! Código do erro: MA209", Toast.LENGTH_LONG).show());
                    return null;
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                    Log.e("Exception (SP209)", e.getMessage(), e);
                    runOnUiThread(() -> Toast.makeText(SplashActivity.this, "Ocorreu um problema! Código do erro: MA209", Toast.LENGTH_LONG).show());
                    return null;
                }
            } catch (Throwable throwable) {
                // Any other throwable also ends this step with null; onPostExecute still runs and
                // the chain continues.
                return null;
            }

            // A null or empty reply, or the server's not-logged-in text, skips the database update
            // and returns null.
            if (response != null && response != "" && !response.equals("Não logado!")) {
                Gson gson = new Gson();
                List<City> _cidades = new ArrayList<City>();
                try {
                    // A reply that is not a JSON array of City aborts the step with null before
                    // the database is touched.
                    City[] _arrayCities = gson.fromJson(response.toString(), City[].class);
                    _cidades = Arrays.asList(_arrayCities);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                DatabaseHelper db = new DatabaseHelper(getApplicationContext());
                // All cities are disabled first and then each city in the reply is written with
                // status 1, so only cities present in this reply end up with status 1 from this
                // pass. Both branches below perform the same write.
                db.disableAllCities();
                for (City city : _cidades) {
                    if (db.getCity(city.id) == null) {
                        try {
                            city.setStatus(1);
                            db.insertOrUpdateCity(city);
                        } catch (Exception ex) {
                            try {
                                Log.e("Exception: ", ex.getStackTrace().toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        try {
                            city.setStatus(1);
                            db.insertOrUpdateCity(city);
                        } catch (Exception ex) {
                            try {
                                Log.e("Exception: ", ex.getStackTrace().toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                return response.toString();
            } else {
                return null;
            }
        }

        /**
         * The result is not checked: even when the download failed, the chain goes on using
         * whatever is already cached.
         */
        protected void onPostExecute(String result) {
            Log.i("... Rastro ...", "AsyncCidades.onPostExecute");

            Log.i("... Rastro ...", "onCreate.cidade.favorita");
            String cidadefav = _pref.getString("cityfavorite", "");
            // With no favourite city stored yet, the user is sent to pick one and this screen
            // ends; the line steps need that city id.
            if (cidadefav == null || cidadefav == "") {
                Intent i = new Intent(SplashActivity.this, CidadesNewActivity.class);
                startActivity(i);
                finish();
            } else {
                new AsyncLinhasMae().execute();
            }
        }
    }

    /**
     * Registers the device's messaging token with the server for the current city, then starts the
     * holiday step whatever the reply.
     */
    public class AtualizarPushToken extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            Log.i("... Rastro ...", "AtualizarPushToken.onPreExecute");
            tvSumario.setText("Atualizando Usuário...");

            connectionValidation instance = new connectionValidation(SplashActivity.this,SplashActivity.this.getApplicationContext(), this);
            instance.getStatus();
        }

        /**
         * param[0] is the messaging token passed in by executeOnExecutor.
         */
        protected String doInBackground(String... param) {
            Log.i("... Rastro ...", "AtualizarPushToken.doInBackground");
            Object response = null;
            try {
                int count = 0;
                // Retries while the reply is null, empty or the not-logged-in text. count is
                // raised after each call and the loop continues while it is at most 6, so there
                // are at most seven calls; an exception ends the loop at once.
                do {
                    response = new ApiAtu().SalvarPushToken(
                            Functions.getServerUrl(SplashActivity.this),
                            Functions.getCidadeId(SplashActivity.this),
                            String.valueOf(param[0]),
                            _pref.getString("token", ""),
                            Functions.getVersion(SplashActivity.this));
                    count++;
                }
                while ((response == null || response == "" || response.equals("Não logado!")) && count <= 6);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("Exception (MA209)", e.getMessage(), e);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                Log.e("Exception (MA209)", e.getMessage(), e);
            } catch (Throwable throwable) {
            } finally {
                // Returning from finally means the outcome is the last reply, or null, whatever
                // happened in the loop.
                if (response != null)
                    return response.toString();
                else
                    return null;
            }
        }

        protected void onPostExecute(String result) {
            Log.i("... Rastro ...", "AtualizarPushToken.onPostExecute");
            // Started on the thread pool executor, like AtualizarPushToken, rather than the serial
            // default used by execute().
            new AsyncGetFeriados().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Downloads the city's holidays, stores them under "feriados" and then navigates to the next
     * screen.
     */
    public class AsyncGetFeriados extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            Log.i("... Rastro ...", "AsyncGetFeriados.onPreExecute");
            tvSumario.setText("Atualizando Feriados...");

            connectionValidation instance = new connectionValidation(SplashActivity.this,SplashActivity.this.getApplicationContext(), this);
            instance.getStatus();
        }

        protected String doInBackground(String... param) {
            Log.i("... Rastro ...", "AsyncGetFeriados.doInBackground");
            Object response = null;
            try {
                int count = 0;
                // Same retry rule as the push-token step: up to seven calls while the reply is
                // null, empty or the not-logged-in text.
                do {
                    response = new ApiAtu().GetFeriados(
                            Functions.getServerUrl(SplashActivity.this),
                            Functions.getCidadeId(SplashActivity.this),
                            _pref.getString("token", ""),
                            Functions.getVersion(SplashActivity.this));
                    count++;
                }
                while ((response == null || response == "" || response.equals("Não logado!")) && count <= 6);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("Exception (MA209)", e.getMessage(), e);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                Log.e("Exception (MA209)", e.getMessage(), e);
            } catch (Throwable throwable) {
            } finally {
                if (response != null)
                    return response.toString();
                else
                    return null;
            }
        }

        protected void onPostExecute(String result) {
            Log.i("... Rastro ...", "AsyncGetFeriados.onPostExecute");
            Gson gson = new Gson();
            RetornoFeriados resposta = new RetornoFeriados();
            try {
                // A null result makes this toString() throw; the catch below leaves the stored
                // holidays as they were and navigation still follows.
                resposta = gson.fromJson(result.toString(), RetornoFeriados.class);
                // Holidays are stored only for a successful reply with at least one entry;
                // otherwise "feriados" is set to null, which removes the key from preferences.
                if (resposta.sucesso && resposta.feriados != null && resposta.feriados.size() > 0) {
                    String _lista = gson.toJson(resposta.feriados);

                    _pref = getApplicationContext().getSharedPreferences("LANSATOR_INFO", Context.MODE_PRIVATE);
                    _pref_edit = _pref.edit();
                    _pref_edit.putString("feriados", _lista);
                    _pref_edit.apply();
                } else {
                    _pref = getApplicationContext().getSharedPreferences("LANSATOR_INFO", Context.MODE_PRIVATE);
                    _pref_edit = _pref.edit();
                    _pref_edit.putString("feriados", null);
                    _pref_edit.apply();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Navigation is delayed by SPLASH_TIME_OUT and clears the task, so the splash and
            // anything under it are gone once the next screen opens.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Anonymous users go to the login and registration screen; a non-anonymous
                    // user, or no user at all, goes to the map screen.
                    if (mAuth != null
                            && mAuth.getCurrentUser() != null
                            && mAuth.getCurrentUser().isAnonymous())
                    {
                        Intent i = new Intent(SplashActivity.this, HomeLoginCadastroActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra("to_splash", true);
                        // On the short path no step assigns the field, so this extra is its
                        // initial null, while the last list stays in the "_listaIds" preference.
                        i.putExtra("_listaIds", _listaIds);
                        startActivity(i);
                        finish();
                    }
                    else
                    {
                        Intent i = new Intent(SplashActivity.this, Maps2Activity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra("to_splash", true);
                        i.putExtra("_listaIds", _listaIds);
                        startActivity(i);
                        finish();
                    }
                }
            }, SPLASH_TIME_OUT);
        }
    }

    /**
     * Downloads the signed-in user's favourites into the "paradas_favoritas" preference;
     * AsyncLinhas runs it only for a non-anonymous user.
     */
    private class AsyncGetFavoritos extends AsyncTask<Void, Void, String> {
        protected void onPreExecute() {
            Log.i("... Rastro ...", "AsyncGetFavoritos.onPreExecute");
            tvSumario.setText("Atualizando favoritos...");

            connectionValidation instance = new connectionValidation(SplashActivity.this,getApplicationContext(), this);
            instance.getStatus();
        }

        protected String doInBackground(Void... param) {
            Log.i("... Rastro ...", "AsyncGetFavoritos.doInBackground");
            Object response = null;
            // Raises this background thread to urgent-display priority for the download and parse.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
            try {
                try {
                    response = new ApiAtu().GetFavoritos(
                            Functions.getServerUrl(SplashActivity.this),
                            Functions.getCidadeId(SplashActivity.this),
                            _pref.getString("token", ""),
                            Functions.getVersion(SplashActivity.this));
                } catch (IOException e1) {
                    Log.i("--->>> Error", e1.getMessage());
                    Log.e("Exception (MA214)", e1.getMessage(), e1);
                    runOnUiThread(() -> Toast.makeText(SplashActivity.this, "Ocorreu um problema! Código do erro: MA214", Toast.LENGTH_LONG).show());
                    return null;
                } catch (XmlPullParserException e2) {
                    Log.i("--->>> Error", e2.getMessage());
                    Log.e("Exception (MA214)", e2.getMessage(), e2);
                    runOnUiThread(() -> Toast.makeText(SplashActivity.this, "Ocorreu um problema! Código do erro: MA214", Toast.LENGTH_LONG).show());
                    return null;
                } catch (NullPointerException e3) {
                    Log.i("--->>> Error", e3.getMessage());
                    Log.e("Exception (MA214)", e3.getMessage(), e3);
                    runOnUiThread(() -> Toast.makeText(SplashActivity.this, "Ocorreu um problema! Código do erro: MA214", Toast.LENGTH_LONG).show());
                    return null;
                }
            } catch (Throwable throwable) {
                return null;
            }
            try {
                if (response != null && response != "" && !response.equals("Não logado!")) {
                    // The literal reply "anyType" is treated as having no favourites to store and
                    // returns without changing the preference.
                    if (response.equals("anyType"))
                        return null;

                    Log.i("AsyncGetFavoritos: ", response.toString());

                    Gson gson = new Gson();

                    List<SessaoFavorito> resultFavoritos = new ArrayList<SessaoFavorito>();
                    try {
                        // A reply that does not parse as a SessaoFavorito array leaves the list
                        // empty instead of failing the step.
                        resultFavoritos = Arrays.asList(gson.fromJson(response.toString(), SessaoFavorito[].class));
                    } catch (Exception e) {
                    }

                    List<SessaoFavorito> listaFavoritos = new ArrayList<SessaoFavorito>();
                    if (resultFavoritos != null && resultFavoritos.size() > 0) {
                        for (SessaoFavorito favorito : resultFavoritos) {
                            // Entries without a type are rebuilt with the type "lineStop" from
                            // their alias, line and stop; typed entries are kept unchanged.
                            if (favorito != null && favorito.type == null)
                                listaFavoritos.add(new SessaoFavorito(favorito.alias, favorito.idLine, favorito.idStop, "lineStop"));
                            else
                                listaFavoritos.add(favorito);
                        }
                    }
                    String lista = gson.toJson(listaFavoritos);

                    _pref = getApplicationContext().getSharedPreferences("LANSATOR_INFO", Context.MODE_PRIVATE);
                    _pref_edit = _pref.edit();

                    // These two replies clear the stored favourites to an empty string; any other
                    // reply stores the normalized list as JSON.
                    if (response.equals("sem email no firebase") || response.equals("[]"))
                        _pref_edit.putString("paradas_favoritas", "");
                    else
                        _pref_edit.putString("paradas_favoritas", lista);

                    _pref_edit.apply();
                    return response.toString();
                } else {
                    return null;
                }
            } catch (Exception e) {
                Log.e("Exception ", e.getMessage(), e);
                return null;
            }
        }

        /**
         * The result is not checked: the chain goes on to the push-token step after both success
         * and failure.
         */
        protected void onPostExecute(String result) {
            Log.i("... Rastro ...", "AsyncGetFavoritos.onPostExecute");
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    String token = task.getResult();
                    new AtualizarPushToken().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token);
                }
            });
        }
    }

    /**
     * Downloads the lines of the favourite city, saves them in one database batch and records when
     * the next full reload is due.
     */
    private class AsyncLinhas extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            Log.i("... Rastro ...", "AsyncLinhas.onPreExecute");
            tvSumario.setText("Atualizando linhas...");
        }

        protected String doInBackground(String... param) {
            Log.i("... Rastro ...", "AsyncLinhas.doInBackground");
            Log.i("doInBackground", "AsyncLinhas");
            Object response = null;
            try {
                try {
                    response = new ApiAtu().GetLinhas(
                            Functions.getServerUrl(SplashActivity.this),
                            Functions.getCidadeId(SplashActivity.this),
                            _pref.getString("token", ""),
                            Functions.getVersion(SplashActivity.this));
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("Exception (MA209)", e.getMessage(), e);
                    runOnUiThread(() -> Toast.makeText(SplashActivity.this, "Ocorreu um problema! Código do erro: MA209", Toast.LENGTH_LONG).show());
                    return null;
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                    Log.e("Exception (MA209)", e.getMessage(), e);
                    runOnUiThread(() -> Toast.makeText(SplashActivity.this, "Ocorreu um problema! Código do erro: MA209", Toast.LENGTH_LONG).show());
                    return null;
                }
            } catch (Throwable throwable) {
                return null;
            }
            try {
                if (response != null && response != "" && !response.equals("Não logado!")) {
                    Log.i("AsyncLinhas: ", response.toString());

                    Gson gson = new Gson();
                    // A reply that is not a JSON array of Linhas throws here and is caught below,
                    // returning null without touching the database.
                    List<Linhas> resultList = Arrays.asList(gson.fromJson(response.toString(), Linhas[].class));

                    ArrayList<Linhas> linhas = new ArrayList<>();
                    linhas.addAll(resultList);

                    DatabaseHelper db = new DatabaseHelper(getApplicationContext());
                    // The batch call returns the id list kept in the field and in preferences, so
                    // later screens can read it from either.
                    _listaIds = db.insertOrUpdateLineBatch(linhas, Functions.getCidadeId(SplashActivity.this));

                    _pref_edit = _pref.edit();
                    _pref_edit.putString("_listaIds", _listaIds);
                    _pref_edit.apply();

                    return response.toString();
                } else {
                    return null;
                }
            } catch (Exception e) {
                Log.e("Exception ", e.getMessage(), e);
                return null;
            }
        }

        protected void onPostExecute(String result) {
            Log.i("... Rastro ...", "AsyncLinhas.onPostExecute");

            // Stores now plus one hour whether or not the download worked; IniciarCarregamento
            // skips the full reload until that time passes.
            Calendar loading = Calendar.getInstance();
            loading.add(Calendar.HOUR, 1);
            _pref_edit = _pref.edit();
            _pref_edit.putLong("data_hora_loading", loading.getTime().getTime());
            _pref_edit.apply();

            // Without a user or with an anonymous one there are no server favourites to fetch, so
            // the chain goes straight to the push-token step.
            if (mAuth.getCurrentUser() == null || mAuth.getCurrentUser().isAnonymous()) {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        String token = task.getResult();
                        new AtualizarPushToken().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token);
                    }
                });
            } else {
                new AsyncGetFavoritos().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Downloads the city's mother lines and makes sure each has a local record tagged with the
     * favourite city and status 1, then starts AsyncLinhas.
     */
    private class AsyncLinhasMae extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            Log.i("... Rastro ...", "AsyncLinhasMae.onPreExecute");
            tvSumario.setText("Atualizando linhas mãe...");
        }

        protected String doInBackground(String... param) {
            Log.i("... Rastro ...", "AsyncLinhasMae.doInBackground");
            Log.i("doInBackground", "AsyncLinhasMae");
            Object response = null;
            try {
                try {
                    response = new ApiAtu().GetLinhasMae(
                            Functions.getServerUrl(SplashActivity.this),
                            Functions.getCidadeId(SplashActivity.this),
                            _pref.getString("token", ""),
                            Functions.getVersion(SplashActivity.this));
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("Exception (SP209)", e.getMessage(), e);
                    runOnUiThread(() -> Toast.makeText(SplashActivity.this, "Ocorreu um problema! Código do erro: MA209", Toast.LENGTH_LONG).show());
                    return null;
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                    Log.e("Exception (SP209)", e.getMessage(), e);
                    runOnUiThread(() -> Toast.makeText(SplashActivity.this, "Ocorreu um problema! Código do erro: MA209", Toast.LENGTH_LONG).show());
                    return null;
                }
            } catch (Throwable throwable) {
                return null;
            }
            try {
                if (response != null && response != "" && !response.equals("Não logado!")) {
                    Gson gson = new Gson();
                    List<Linhas> resultList = Arrays.asList(gson.fromJson(response.toString(), Linhas[].class));

                    // Dates are compared in day/month/year form, the format the stored and
                    // downloaded update fields are parsed with.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

                    DatabaseHelper db = new DatabaseHelper(getApplicationContext());
                    for (Linhas linhas : resultList) {
                        // Three cases by stored record: present with a non-empty last update,
                        // present with none, or missing. A stored record whose last update is the
                        // empty string matches none of them and is left as it is.
                        LineMother llm = db.getLineMother(linhas.id);
                        if (llm != null
                                && llm.getLastUpdate() != null
                                && !llm.getLastUpdate().equals("")
                        ) {
                            try {
                                // The city id comes from the favourite city preference;
                                // AsyncCidades only starts this task when that value is non-empty.
                                llm.setCityId(Integer.parseInt(_pref.getString("cityfavorite", "")));
                                llm.setStatus(1);
                                db.insertOrUpdateLineMother(llm);

                                // The save above happens before the dates are parsed, so a date
                                // ParseException does not undo the update.
                                Date date1 = sdf.parse(llm.getLastUpdate());
                                Date date2 = sdf.parse(linhas.atualizado);
                                date1.getTime();
                                date2.getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        } else if (llm != null && llm.getLastUpdate() == null
                        ) {
                            llm.setCityId(Integer.parseInt(_pref.getString("cityfavorite", "")));
                            llm.setStatus(1);
                            db.insertOrUpdateLineMother(llm);
                        } else if (llm == null) {
                            try {
                                // A missing record is created from the downloaded id, name and
                                // update date, so the next run takes the first branch for it.
                                llm = new LineMother();
                                llm.setId(linhas.id);
                                llm.setName(linhas.nome);
                                llm.setLastUpdate(linhas.atualizado);
                                llm.setCityId(Integer.parseInt(_pref.getString("cityfavorite", "")));
                                llm.setStatus(1);
                                db.insertOrUpdateLineMother(llm);
                            } catch (Exception ex) {
                                try {
                                    Log.e("Exception: ", ex.getStackTrace().toString());
                                } catch (Exception e) {
                                    Log.e("Exception ", e.getMessage(), e);
                                    return null;
                                }
                            }
                        }
                    }

                    return response.toString();
                } else {
                    return null;
                }
            } catch (Exception e) {
                Log.e("Exception ", e.getMessage(), e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Log.i("... Rastro ...", "AsyncLinhasMae.onPostExecute");
            // AsyncLinhas starts whether or not this step succeeded, keeping the chain moving on
            // cached data.
            new AsyncLinhas().execute();
        }
    }
}
