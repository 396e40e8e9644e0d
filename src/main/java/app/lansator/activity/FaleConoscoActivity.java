package app.lansator.activity;

/**
 * Screen for contact: the drawer and the label its manifest entry gives.
 */
public class FaleConoscoActivity extends BaseActivity {
}
