/* Stand-in for the Parse sign-in backend's log-in callback (see Parse). */
package com.parse;

public interface LogInCallback {
    void done(ParseUser user, ParseException e);
}
