/*
 * Stand-in for the Parse sign-in backend's user (see Parse): users are kept in this process; a
 * log-in of an unknown user or with a wrong password fails, a sign-up adds the user, and the user
 * last logged in or signed up is the current one.
 */
package com.parse;

import java.util.HashMap;
import java.util.Map;

public class ParseUser {
    private static final Map<String, ParseUser> users = new HashMap<>();
    private static ParseUser currentUser;

    private String username;
    private String password;
    public final Map<String, Object> fields = new HashMap<>();

    public static synchronized ParseUser getCurrentUser() {
        return currentUser;
    }

    public static void logInInBackground(String username, String password, LogInCallback callback) {
        ParseUser user;
        synchronized (ParseUser.class) {
            user = users.get(username);
            if (user != null && user.password.equals(password)) {
                currentUser = user;
            } else {
                user = null;
            }
        }
        // Called back at once on this thread; Parse calls back later on the main thread.
        callback.done(user, user == null ? new ParseException(ParseException.OBJECT_NOT_FOUND, "invalid login parameters") : null);
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void put(String key, Object value) {
        fields.put(key, value);
    }

    public void signUpInBackground(SignUpCallback callback) {
        ParseException error = null;
        synchronized (ParseUser.class) {
            if (username == null || password == null) {
                // A missing password also gives USERNAME_MISSING here; Parse answers
                // PASSWORD_MISSING.
                error = new ParseException(ParseException.USERNAME_MISSING, "username and password are required");
            } else if (users.containsKey(username)) {
                error = new ParseException(ParseException.USERNAME_TAKEN, "username already taken");
            } else {
                users.put(username, this);
                currentUser = this;
            }
        }
        callback.done(error);
    }

    /** The fields are kept in this process already; nothing more to save. */
    public void saveInBackground() {
    }

    /** Forgets every user (for tests). */
    public static synchronized void reset() {
        users.clear();
        currentUser = null;
    }
}
