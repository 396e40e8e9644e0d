package app.lansator.activity;

import android.content.SharedPreferences;

/**
 * The destination tutorial, shown once to a signed-in user ("help_destino").
 */
public class WelcomeDestinoActivity extends WelcomeActivity {

    @Override
    protected String getTexto() {
        return "Informe seu destino e descubra quais linhas levam você até lá.";
    }

    @Override
    protected void salvar(SharedPreferences.Editor edit) {
        edit.putBoolean("help_destino", true);
    }
}
