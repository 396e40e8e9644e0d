package app.lansator.activity;

/**
 * Screen for useful information: the drawer and the label its manifest entry gives.
 */
public class InformacoesUteisNewActivity extends BaseActivity {
}
