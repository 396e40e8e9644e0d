package app.lansator.activity;

/**
 * Screen for rating the lines: the drawer and the label its manifest entry gives.
 */
public class AvaliacaoOnibusActivity extends BaseActivity {
}
