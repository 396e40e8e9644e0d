package app.lansator.firebase;

public class FirebaseMaster {
    /** The app's version code, kept with the account when it is created. */
    public static final int VERSION_CODE = 1;
}
