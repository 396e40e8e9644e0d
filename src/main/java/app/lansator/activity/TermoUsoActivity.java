package app.lansator.activity;

import android.content.SharedPreferences;

/**
 * The terms of use: going on accepts them ("termosdeuso").
 */
public class TermoUsoActivity extends WelcomeActivity {

    @Override
    protected String getTexto() {
        return "Ao continuar, você aceita os Termos de Uso e a Política de Privacidade.";
    }

    @Override
    protected void salvar(SharedPreferences.Editor edit) {
        edit.putString("termosdeuso", "aceito");
    }
}
