package app.lansator.activity;

/**
 * Screen for the notifications: the drawer and the label its manifest entry gives.
 */
public class NotificacoesActivity extends BaseActivity {
}
