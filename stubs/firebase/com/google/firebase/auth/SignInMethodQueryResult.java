/* Stand-in for the sign-in service's answer to which sign-in methods an e-mail has (see FirebaseAuth). */
package com.google.firebase.auth;

import java.util.List;

public interface SignInMethodQueryResult {
    List<String> getSignInMethods();
}
