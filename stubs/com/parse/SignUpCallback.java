/* Stand-in for the Parse sign-in backend's sign-up callback (see Parse). */
package com.parse;

public interface SignUpCallback {
    void done(ParseException e);
}
