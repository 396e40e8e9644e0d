package app.lansator.activity;

/**
 * Screen for the line search: the drawer and the label its manifest entry gives.
 */
public class DestinoActivity extends BaseActivity {
}
