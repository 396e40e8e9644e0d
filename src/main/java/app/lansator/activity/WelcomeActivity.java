/*
 * Shows the text from getTexto with a continue button. On first use, continuing lets salvar write
 * its flag, applies the edit and opens SplashActivity. When opened with vertutorial true, it
 * writes nothing and only closes. Subclasses change the text and the flag by overriding the two
 * hooks.
 */
package app.lansator.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.lansator.R;

/**
 * The tutorial: going on marks it seen ("help") and returns to SplashActivity. Opened from the
 * drawer ("vertutorial") it just closes.
 */
public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        ((TextView) findViewById(R.id.tvTexto)).setText(getTexto());
        findViewById(R.id.btnContinuar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getIntent().getBooleanExtra("vertutorial", false)) {
                    SharedPreferences.Editor edit = getSharedPreferences("LANSATOR_INFO", Context.MODE_PRIVATE).edit();
                    salvar(edit);
                    // apply writes to disk later, but the in-memory value is updated at once, so
                    // SplashActivity already reads the new flag.
                    edit.apply();
                    startActivity(new Intent(getApplicationContext(), SplashActivity.class));
                }
                finish();
            }
        });
    }

    /**
     * Hook for subclasses: the text placed in tvTexto.
     */
    protected String getTexto() {
        return "Veja quando seu ônibus chega, consulte horários mesmo sem internet e crie alarmes.";
    }

    /**
     * Hook for subclasses: puts the flag that marks this screen as done. The caller applies the
     * edit.
     */
    protected void salvar(SharedPreferences.Editor edit) {
        edit.putBoolean("help", true);
    }
}
