/*
 * Stand-in for the sign-in service's user (see FirebaseAuth). Its id token is what the back-end
 * stand-in tells users apart by: the e-mail of an account, the uid of an anonymous user.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public boolean isAnonymous() {
        return email == null;
    }

    public Task<Void> reload() {
        return Tasks.forResult(null);
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(isAnonymous() ? uid : email));
    }

    /** No e-mail is verified here: nothing is sent. */
    public boolean isEmailVerified() {
        return false;
    }

    public Task<Void> sendEmailVerification() {
        return Tasks.forResult(null);
    }
}
