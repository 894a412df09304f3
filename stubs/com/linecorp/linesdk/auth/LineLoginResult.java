// Stand-in for the LINE SDK's login result (the SDK is not served here; a sign-in service is not rebuilt):
// just the members that the app reads. `a` is the result code, `d` the credential (its `a` the access token),
// `i` the error.
package com.linecorp.linesdk.auth;

import android.os.Parcel;
import android.os.Parcelable;

public class LineLoginResult implements Parcelable {
    public enum Code { SUCCESS, CANCEL, AUTHENTICATION_AGENT_ERROR }

    public static class Credential {
        public final String a;

        public Credential(String accessToken) { a = accessToken; }
    }

    public final Code a;
    public final Credential d;
    public final String i;

    public LineLoginResult(Code code, Credential credential, String error) {
        a = code;
        d = credential;
        i = error;
    }

    public static LineLoginResult b(String message) {
        return new LineLoginResult(Code.AUTHENTICATION_AGENT_ERROR, null, message);
    }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeString(a.name());
        out.writeString(d == null ? null : d.a);
        out.writeString(i);
    }
}
