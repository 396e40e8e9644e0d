package app.lansator.activity;

/**
 * Screen for notices: the drawer and the label its manifest entry gives.
 */
public class MensagemActivity extends BaseActivity {
}
