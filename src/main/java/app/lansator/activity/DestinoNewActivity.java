package app.lansator.activity;

/**
 * Screen for the destination search: the drawer and the label its manifest entry gives.
 */
public class DestinoNewActivity extends BaseActivity {
}
