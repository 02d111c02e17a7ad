/*
 * Plain holder of a signed-in user's details, with no constructor and no checks. Every String
 * field starts as null and mAge starts at 0 until other code sets them.
 */
package com.mm.views.model;

/**
 * The profile of a user signed in with an outside account (Google): read from the account's user
 * info, kept in the session.
 */
public class UserProfile {

    public String mFirstName;
    public String mLastName;
    public String mGender;
    /** The account's own id of the user. */
    public String mProfileKey;
    /** The sign-in service, e.g. "Google". */
    public String mProvider;
    public String mToken;
    public String mEmail;
    /** Years since the birthday; 0 when unknown. */
    public int mAge;
}
