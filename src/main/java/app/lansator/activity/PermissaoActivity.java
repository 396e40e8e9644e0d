package app.lansator.activity;

/**
 * Screen for permissions: the drawer and the label its manifest entry gives.
 */
public class PermissaoActivity extends BaseActivity {
}
