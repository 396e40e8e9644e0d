package app.lansator.activity;

/**
 * Screen for the profile: the drawer and the label its manifest entry gives.
 */
public class PerfilActivity extends BaseActivity {
}
