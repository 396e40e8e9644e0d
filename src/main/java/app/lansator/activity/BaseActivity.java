/*
 * Base screen that wraps content in a navigation drawer and turns each drawer item into a new
 * screen, a dialog, a browser view or a share chooser. onCreate sets the shared layout and makes
 * the navigation view report taps back to this class. addInclude and addContentView let screens
 * built on it fill the stub and the main drawer area. onResume refreshes the menu titles and item
 * visibility from the Firebase sign-in state and a city extra. The auth instance, the drawer and
 * the menu are captured once in onCreate, and the other methods rely on them.
 */
package app.lansator.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.lansator.R;
import app.lansator.helper.AsyncGetCidadesFretado;
import app.lansator.helper.Functions;
import app.lansator.sqlite.DatabaseHelper;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Acts as its own drawer listener, so every tap on a navigation item arrives in
 * onNavigationItemSelected.
 */
public class BaseActivity extends AppCompatActivity
		implements NavigationView.OnNavigationItemSelectedListener{
	private FirebaseAuth mAuth;
	/**
	 * Captured in onCreate and read in onResume, which depends on onCreate having run first.
	 */
	private Menu menu;
	private DatabaseHelper db;

	public DrawerLayout mDrawerLayout;
	public NavigationView navigationView;
	/**
	 * Stays null until addInclude runs.
	 */
	public ViewStub stub;
	public ImageView imageMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base layout must be set before the lookups below, which find the drawer and
		// navigation view inside it.
		setContentView(R.layout.base_activity);
				
		//Firebase - instancia
		mAuth = FirebaseAuth.getInstance();
		//Conexão - BD
		db    = new DatabaseHelper(getApplicationContext());

		mDrawerLayout = findViewById(R.id.drawer_layout);
		navigationView = findViewById(R.id.nav_view);
		// Raises the navigation view above its siblings in the drawer; addContentView later
		// inserts content at index 0, underneath it.
		navigationView.bringToFront();
		navigationView.setNavigationItemSelectedListener(this);
		// A null tint list keeps the menu icons in their own colors instead of one tint.
		navigationView.setItemIconTintList(null);
		menu = navigationView.getMenu();
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.nav_login_perfil) {
			// Reload refreshes the cached user before the check below; any exception, including
			// one from a null current user, is only logged so the check still runs.
			try {
				if(mAuth != null)
					mAuth.getCurrentUser().reload();
			} catch (Exception e){
				e.printStackTrace();
			}

			// Only a signed-in, non-anonymous user reaches the profile; a null or anonymous user
			// is sent to the login and sign-up screen.
			if (mAuth.getCurrentUser() != null && !mAuth.getCurrentUser().isAnonymous()) {
				startActivity(new Intent(getApplicationContext(), PerfilActivity.class));
			} else {
				startActivity(new Intent(getApplicationContext(), HomeLoginCadastroActivity.class));
			}
		} else if (menuItem.getItemId() == R.id.nav_notificacao) {
			startActivity(new Intent(getApplicationContext(), NotificacoesActivity.class));
		}else if (menuItem.getItemId() == R.id.nav_destino) {
			startActivity(new Intent(getApplicationContext(), DestinoNewActivity.class));
		} else if (menuItem.getItemId() == R.id.nav_cidades) {
			startActivity(new Intent(getApplicationContext(), CidadesNewActivity.class));
		} else if (menuItem.getItemId() == R.id.nav_tutorial) {
			Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
			intent.putExtra("vertutorial", true);
			startActivity(intent);
		} else if (menuItem.getItemId() == R.id.nav_ajuda) {
			startActivity(new Intent(getApplicationContext(), AjudaNewActivity.class));
		} else if (menuItem.getItemId() == R.id.nav_fretado) {
			// The custom dialog asks for a code: cancel just closes it, and save starts a
			// background lookup with the typed text.
			final Dialog dialog = new Dialog(BaseActivity.this);
			dialog.setContentView(R.layout.dialog_fretado);
			final EditText etCodigo =  dialog.findViewById(R.id.etApelido_Dialog);
			Button cancelButton = dialog.findViewById(R.id.bCancelar_Dialog);
			Button saveButton = dialog.findViewById(R.id.bSalvar_Dialog);

			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});

			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String apelido = etCodigo.getText().toString();
					// Empty text shows a toast and leaves the dialog open for another try; any
					// non-empty text, even only spaces, is passed on as the code.
					if(!apelido.equals(null) && !apelido.equals("")){
						// The task receives this activity and the code before it starts. It runs
						// on the shared thread pool, so it does not wait behind other tasks on the
						// serial default executor.
						AsyncGetCidadesFretado dao = new AsyncGetCidadesFretado();
						dao.set_activity(BaseActivity.this);
						dao.set_codigo(apelido);
						try {
							dao.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Dismissed whether or not the task started, since start errors are only
						// logged.
						dialog.dismiss();
					}else
						Toast.makeText(BaseActivity.this, "Informe o código!", Toast.LENGTH_LONG).show();
				}
			});
			dialog.show();
		} else if (menuItem.getItemId() == R.id.nav_avaliacao_linha) {
			startActivity(new Intent(getApplicationContext(), AvaliacaoOnibusActivity.class));
		} else if (menuItem.getItemId() == R.id.nav_informacoes_uteis) {
			startActivity(new Intent(getApplicationContext(), InformacoesUteisNewActivity.class));
		} else if (menuItem.getItemId() == R.id.nav_permissao) {
			startActivity(new Intent(getApplicationContext(), PermissaoActivity.class));
		} else if (menuItem.getItemId() == R.id.nav_fale_conosco) {
			// A non-anonymous user opens the screen directly; a null or anonymous user instead
			// gets an alert whose login button opens the login screen and whose Ok button only
			// closes it.
			if (mAuth.getCurrentUser() != null && !mAuth.getCurrentUser().isAnonymous()) {
				Intent intent = new Intent(getApplicationContext(), FaleConoscoNewActivity.class);
				// With CLEAR_TOP, if the target is already in the task, the activities above it
				// are closed and it is brought forward rather than stacked again.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else {
				final AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
				builder.setTitle("Atenção");
				builder.setInverseBackgroundForced(true);
				builder.setMessage("Esta funcionalidade está em testes. Para utilizá-la é necessário fazer o login no sistema!");
				builder.setNegativeButton("Fazer Login", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(getApplicationContext(), HomeLoginCadastroActivity.class);
						startActivity(intent);
					}
				});
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else if (menuItem.getItemId() == R.id.nav_buscar_linhas) {
			// Same gate and alert as the contact item above, leading to the line search screen.
			if (mAuth.getCurrentUser() != null && !mAuth.getCurrentUser().isAnonymous()) {
				Intent intent = new Intent(getApplicationContext(), DestinoActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else {
				final AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
				builder.setTitle("Atenção");
				builder.setInverseBackgroundForced(true);
				builder.setMessage("Esta funcionalidade está em testes. Para utilizá-la é necessário fazer o login no sistema!");
				builder.setNegativeButton("Fazer Login", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(getApplicationContext(), HomeLoginCadastroActivity.class);
						startActivity(intent);
					}
				});
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else if (menuItem.getItemId() == R.id.nav_ajuda) {
			startActivity(new Intent(getApplicationContext(), AjudaActivity.class));
		} else if (menuItem.getItemId() == R.id.nav_avisos) {
			startActivity(new Intent(getApplicationContext(), MensagemActivity.class));
		} else if (menuItem.getItemId() == R.id.nav_fale_conosco) {
			if (mAuth.getCurrentUser() != null && !mAuth.getCurrentUser().isAnonymous()) {
				startActivity(new Intent(getApplicationContext(), FaleConoscoActivity.class));
			} else {
				final AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
				builder.setTitle("Atenção");
				builder.setInverseBackgroundForced(true);
				builder.setMessage("Você precisa fazer login para acessar este recurso!");
				builder.setNegativeButton("Fazer Login", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(getApplicationContext(), HomeLoginCadastroActivity.class);
						startActivity(intent);
					}
				});
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else if(menuItem.getItemId() == R.id.nav_privacidade_uso){
			// A browsable VIEW intent lets whichever app handles web links open the terms and
			// privacy page.
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setData(Uri.parse("https://www.transit-app.example/termo-de-uso-politica-privacidade"));
			startActivity(intent);
		} else if(menuItem.getItemId() == R.id.nav_shared){
			// A plain-text share wrapped in a chooser titled from the menu_shared string, so the
			// user picks the target app each time.
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Indicar para Amigos");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "E aí, já tá sabendo desse app para ônibus, o Lansator? Clique aqui para fazer o download: http://www.transit-app.example/lojas");
			startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.menu_shared)));
		}

		// The drawer closes after every item, including those that only open a dialog; returning
		// true marks the item as handled.
		mDrawerLayout.closeDrawer(GravityCompat.START);

		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The version item shows the app's version name and is disabled, so it is informational
		// and cannot be tapped.
		MenuItem perfil = menu.findItem(R.id.nav_login_perfil);
		MenuItem avaliacao = menu.findItem(R.id.nav_avaliacao_linha);
		MenuItem version = menu.findItem(R.id.nav_version);
		version.setTitle("Versão " + Functions.getVersionName(this));
		version.setEnabled(false);

		FirebaseUser currentUser = mAuth.getCurrentUser();
		// Recomputed on every resume, so logging in or out on another screen shows up when the
		// user comes back.
		if(currentUser != null && !currentUser.isAnonymous()) {
			perfil.setTitle("Meu Perfil");
		}else{
			perfil.setTitle("Login");
		}

		// The evaluation item is visible only when this extra is exactly "1" and the user is
		// signed in and not anonymous. For example, "1" with an anonymous user hides it, and a
		// null extra or "0" hides it for everyone.
		String hasAvaliacao = Functions.getCidadeExtra(this, "avaliacao_linhas");
		if(hasAvaliacao != null && hasAvaliacao.equals("1")) {
			if(currentUser != null && !currentUser.isAnonymous())
				avaliacao.setVisible(true);
			else
					avaliacao.setVisible(false);
		}else{
			avaliacao.setVisible(false);
		}
	}

	/**
	 * Inflates the layout with no parent and inserts it at child index 0, the main content slot of
	 * the drawer behind the navigation view. An inflation error is only logged, which leaves the
	 * drawer without content.
	 */
	public void addContentView(int layout){
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		try {
			final View myContentView = inflater.inflate(layout, null, false);
			mDrawerLayout.addView(myContentView, 0);
		}	catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Call at most once per screen: inflating removes the stub from the hierarchy, so a second
	 * lookup of layout_stub finds nothing.
	 */
	public void addInclude(int layout){
		stub = findViewById(R.id.layout_stub);
		stub.setLayoutResource(layout);
		stub.inflate();

		// Looked up after inflation, so the icon can live in the included layout.
		imageMenu = findViewById(R.id.vToolbarNavigationIcon);
		imageMenu.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Toggles the start-side drawer, so the same icon both opens and closes it.
				if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
					mDrawerLayout.closeDrawer(GravityCompat.START);
				} else {
					mDrawerLayout.openDrawer(GravityCompat.START);
				}
			}
		});
	}
}
