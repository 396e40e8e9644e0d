/*
 * Checks connectivity through ConnectivityManager. getStatus returns true when the active network
 * is connected. Otherwise it shows a toast on the given activity, cancels the task if one was
 * passed and returns false.
 */
package app.lansator.components;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.Toast;

/**
 * Tells whether the network is up; when it is not, tells the user and cancels the given task.
 */
public class connectionValidation {
    private final Activity activity;
    private final Context context;
    private final AsyncTask<?, ?, ?> task;

    public connectionValidation(Activity activity, Context context) {
        this(activity, context, null);
    }

    public connectionValidation(Activity activity, Context context, AsyncTask<?, ?, ?> task) {
        this.activity = activity;
        this.context = context;
        this.task = task;
    }

    public boolean getStatus() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and that counts as
        // offline.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected())
            return true;
        Toast.makeText(activity, "Sem conexão com a internet!", Toast.LENGTH_LONG).show();
        // cancel(true) may interrupt the task's thread if it is running. The two-argument
        // constructor leaves task null, so nothing is cancelled.
        if (task != null)
            task.cancel(true);
        return false;
    }
}
