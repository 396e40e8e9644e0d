package app.lansator.activity;

/**
 * Screen for one notification, opened with intent_id: the drawer and the label its manifest entry gives.
 */
public class NotificacoesDetalhesActivity extends BaseActivity {
}
