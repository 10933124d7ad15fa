// Stand-in for Firebase Auth: email/password sign-in against the accounts listed in the seed's
// "auth" section; the signed-in user is kept in memory for the process.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import backend.Seed;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();
    private static FirebaseUser currentUser;

    private String languageCode;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /**
     * The code is kept but read nowhere here, unlike Firebase, where it sets the language of the
     * auth emails and SMS it sends.
     */
    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!hasAccount(email, password)) {
                // Failure is a plain Exception here, whereas Firebase fails the task with a
                // FirebaseAuthException subclass.
                source.setException(new Exception("No account matches this email and password"));
                return;
            }
            // the same account always gets the same uid
            String uid = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
            currentUser = new FirebaseUser(uid, email);
            source.setResult(new AuthResult() { });
        });
        return source.getTask();
    }

    private static boolean hasAccount(String email, String password) {
        JsonElement accounts = Seed.section("auth").get("accounts");
        if (email == null || password == null || accounts == null || !accounts.isJsonArray()) return false;
        for (JsonElement element : accounts.getAsJsonArray()) {
            JsonObject account = element.getAsJsonObject();
            if (email.equalsIgnoreCase(account.get("email").getAsString())
                    && password.equals(account.get("password").getAsString())) return true;
        }
        return false;
    }
}
