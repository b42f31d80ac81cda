/*
 * Stand-in for Play Games Services v2 (not served here): every sign-in is authenticated, unless a
 * test sets declined, as when the user turns sign-in down.
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {
    public static boolean declined;

    public Task<AuthenticationResult> signIn() {
        return Tasks.forResult(new AuthenticationResult(!declined));
    }
}
