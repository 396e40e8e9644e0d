package app.lansator.activity;

/**
 * Screen for help: the drawer and the label its manifest entry gives.
 */
public class AjudaActivity extends BaseActivity {
}
