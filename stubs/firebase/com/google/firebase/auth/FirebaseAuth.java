/*
 * Stand-in for the sign-in service's client (not served here, and not rebuilt): accounts are kept
 * in this process, answers come as completed play-services Tasks, a wrong password is refused.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    private static FirebaseAuth instance;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null)
            instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** As the real client does, the listener is told the current state soon after it is added. */
    public void addAuthStateListener(@NonNull final AuthStateListener listener) {
        listeners.add(listener);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener))
                    listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.remove(listener);
    }

    public Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(@NonNull String email) {
        final List<String> methods = passwords.containsKey(email)
                ? Collections.singletonList("password") : Collections.<String>emptyList();
        return Tasks.forResult((SignInMethodQueryResult) () -> methods);
    }

    /**
     * A wrong password or an unknown e-mail fails with a plain Exception here, while the real
     * client fails with FirebaseAuthInvalidCredentialsException or
     * FirebaseAuthInvalidUserException.
     */
    public Task<AuthResult> signInWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        if (!password.equals(passwords.get(email)))
            return Tasks.forException(new Exception("The password is invalid or the user does not have a password."));
        return signIn(accounts.get(email));
    }

    public Task<AuthResult> createUserWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        if (passwords.containsKey(email))
            return Tasks.forException(new Exception("The email address is already in use by another account."));
        passwords.put(email, password);
        accounts.put(email, new FirebaseUser(UUID.randomUUID().toString(), email));
        return signIn(accounts.get(email));
    }

    public Task<AuthResult> signInAnonymously() {
        return signIn(new FirebaseUser(UUID.randomUUID().toString(), null));
    }

    /**
     * Only clears the user; the real client also notifies its AuthStateListeners, which this stub
     * calls just once, after they are added.
     */
    public void signOut() {
        currentUser = null;
    }

    private Task<AuthResult> signIn(final FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult((AuthResult) () -> user);
    }
}
