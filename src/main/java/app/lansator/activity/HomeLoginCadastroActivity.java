/*
 * Reads an e-mail and a password. When both are filled in, it signs out the current Firebase user,
 * stores the pair in LANSATOR_INFO, removes data_hora_loading and restarts SplashActivity. The
 * guest button skips all of that and opens Maps2Activity. Both paths go through abrir, which
 * replaces the task.
 */
package app.lansator.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.lansator.R;

import com.google.firebase.auth.FirebaseAuth;

/**
 * E-mail and password: going on signs the anonymous user out, keeps them and restarts
 * SplashActivity, which signs in or creates the account. A guest can go on to the home screen.
 */
public class HomeLoginCadastroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        final EditText etEmail = findViewById(R.id.etEmail);
        final EditText etSenha = findViewById(R.id.etSenha);

        findViewById(R.id.btnEntrar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = etEmail.getText().toString().trim();
                String senha = etSenha.getText().toString();
                // The e-mail is trimmed but the password is not, so an e-mail of only spaces is
                // rejected while a password of only spaces passes.
                if (email.equals("") || senha.equals("")) {
                    Toast.makeText(HomeLoginCadastroActivity.this, "Informe o e-mail e a senha!", Toast.LENGTH_LONG).show();
                    return;
                }
                // Sign-out happens before SplashActivity restarts, so the restart begins without
                // the previous Firebase session.
                FirebaseAuth.getInstance().signOut();
                getSharedPreferences("LANSATOR_INFO", Context.MODE_PRIVATE).edit()
                        .putString("email", email)
                        .putString("senha", senha)
                        .remove("data_hora_loading")
                        .apply();
                abrir(SplashActivity.class);
            }
        });
        findViewById(R.id.btnVisitante).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abrir(Maps2Activity.class);
            }
        });
    }

    /**
     * Starts the given screen as the root of a new task and closes this one, so back never returns
     * to this form.
     */
    private void abrir(Class<?> tela) {
        Intent i = new Intent(getApplicationContext(), tela);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }
}
