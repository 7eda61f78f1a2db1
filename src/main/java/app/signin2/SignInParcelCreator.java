/*
 * Rebuilds sign-in objects from a Parcel, with the type code choosing the class: 0 yields
 * GoogleSignInAccount, 1 GoogleSignInOptions and any other value SignInAccount. Each branch reads
 * an object header that gives an end position. It then walks tagged fields until that position,
 * storing each value by field id and handing the field header to ParcelReader to read it. Fields
 * that never appear keep their defaults, unknown ids are skipped, and the end check runs before
 * the constructor. newArray uses the same type mapping, so array element types match the objects
 * produced.
 */
package app.signin2;

import android.accounts.Account;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.SignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

import auth.SignInExtension;

import parcel.ParcelReader;

public final class SignInParcelCreator implements Parcelable.Creator {
    /**
     * Fixed at construction; both createFromParcel and newArray switch on it, so one class serves
     * as three creators.
     */
    public final int type;

    public SignInParcelCreator(int i) {
        super();
        this.type = i;
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        switch (type) {
            case 0: {
                // end is the parcel position where this object's fields stop; the loop below runs
                // only while the read position is below it.
                int end = ParcelReader.readObjectHeader(parcel);
                // Fields absent from the parcel stay at these defaults: null references, and 0 for
                // the expiry and the version code.
                String id = null;
                String idToken = null;
                String email = null;
                String displayName = null;
                Uri photoUri = null;
                String serverAuthCode = null;
                String obfuscatedId = null;
                ArrayList scopeList = null;
                String givenName = null;
                String familyName = null;
                long expirationTime = 0L;
                int versionCode = 0;
                while (parcel.dataPosition() < end) {
                    // Each field starts with an int header; the whole header is passed to
                    // ParcelReader, which reads the value that follows it.
                    int param = parcel.readInt();
                    // The char cast keeps only the low 16 bits as the field id, so a header of
                    // 0x00080004 selects id 4, the email.
                    switch ((char) param) {
                        case '\001':
                            versionCode = ParcelReader.readInt(parcel, param);
                            break;
                        case '\002':
                            id = ParcelReader.createString(parcel, param);
                            break;
                        case '\003':
                            idToken = ParcelReader.createString(parcel, param);
                            break;
                        case '\004':
                            email = ParcelReader.createString(parcel, param);
                            break;
                        case '\005':
                            displayName = ParcelReader.createString(parcel, param);
                            break;
                        case '\006':
                            photoUri = (Uri) ParcelReader.createParcelable(parcel, param, Uri.CREATOR);
                            break;
                        case '\007':
                            serverAuthCode = ParcelReader.createString(parcel, param);
                            break;
                        case '\b':
                            expirationTime = ParcelReader.readLong(parcel, param);
                            break;
                        case '\t':
                            obfuscatedId = ParcelReader.createString(parcel, param);
                            break;
                        case '\n':
                            scopeList = ParcelReader.createTypedList(parcel, param, Scope.CREATOR);
                            break;
                        case '\013':
                            givenName = ParcelReader.createString(parcel, param);
                            break;
                        case '\f':
                            familyName = ParcelReader.createString(parcel, param);
                            break;
                        default:
                            // Unknown ids go to skipUnknownField instead of failing the switch,
                            // and the loop moves on to the next header.
                            ParcelReader.skipUnknownField(parcel, param);
                            break;
                    }
                }

                // ensureAtEnd is given end after the loop and before the constructor, so any
                // failure there stops construction.
                ParcelReader.ensureAtEnd(parcel, end);
                // Arguments appear in field-id order, 1 through 12, which makes each id easy to
                // match to its constructor slot.
                return new GoogleSignInAccount(versionCode, id, idToken, email, displayName, photoUri, serverAuthCode, expirationTime, obfuscatedId, scopeList, givenName, familyName);
            }
            case 1: {
                int end = ParcelReader.readObjectHeader(parcel);
                ArrayList extensions = null;
                ArrayList scopeList = null;
                Account account = null;
                String serverClientId = null;
                String hostedDomain = null;
                String sessionId = null;
                int versionCode = 0;
                // All three request flags default to false when their ids 4, 5 and 6 are absent.
                boolean idTokenRequested = false;
                boolean serverAuthRequested = false;
                boolean forceCodeRefresh = false;
                while (parcel.dataPosition() < end) {
                    int param = parcel.readInt();
                    switch ((char) param) {
                        case '\001':
                            versionCode = ParcelReader.readInt(parcel, param);
                            break;
                        case '\002':
                            scopeList = ParcelReader.createTypedList(parcel, param, Scope.CREATOR);
                            break;
                        case '\003':
                            account = (Account) ParcelReader.createParcelable(parcel, param, Account.CREATOR);
                            break;
                        case '\004':
                            idTokenRequested = ParcelReader.readBoolean(parcel, param);
                            break;
                        case '\005':
                            serverAuthRequested = ParcelReader.readBoolean(parcel, param);
                            break;
                        case '\006':
                            forceCodeRefresh = ParcelReader.readBoolean(parcel, param);
                            break;
                        case '\007':
                            serverClientId = ParcelReader.createString(parcel, param);
                            break;
                        case '\b':
                            hostedDomain = ParcelReader.createString(parcel, param);
                            break;
                        case '\t':
                            extensions = ParcelReader.createTypedList(parcel, param, SignInExtension.CREATOR);
                            break;
                        case '\n':
                            sessionId = ParcelReader.createString(parcel, param);
                            break;
                        default:
                            ParcelReader.skipUnknownField(parcel, param);
                            break;
                    }
                }

                ParcelReader.ensureAtEnd(parcel, end);
                // The raw extensions list goes through GoogleSignInOptions.e0, the same conversion
                // SignInOptionsBuilder applies. Arguments otherwise follow ids 1 to 10 in order.
                return new GoogleSignInOptions(versionCode, scopeList, account, idTokenRequested, serverAuthRequested, forceCodeRefresh, serverClientId, hostedDomain, GoogleSignInOptions.e0(extensions), sessionId);
            }
            default: {
                // Any type other than 0 or 1 lands here, including negative values; only ids 4, 7
                // and 8 are read.
                int end = ParcelReader.readObjectHeader(parcel);
                // Unlike the other branches, both strings start as empty strings rather than null,
                // so a parcel without ids 4 or 8 still passes non-null strings.
                String email = "";
                GoogleSignInAccount account = null;
                String userId = "";
                while (parcel.dataPosition() < end) {
                    int param = parcel.readInt();
                    switch ((char) param) {
                        case '\004':
                            email = ParcelReader.createString(parcel, param);
                            break;
                        case '\007':
                            account = ParcelReader.createParcelable(parcel, param, GoogleSignInAccount.CREATOR);
                            break;
                        case '\b':
                            userId = ParcelReader.createString(parcel, param);
                            break;
                        default:
                            ParcelReader.skipUnknownField(parcel, param);
                            break;
                    }
                }

                ParcelReader.ensureAtEnd(parcel, end);
                return new SignInAccount(email, account, userId);
            }
        }

    }

    @Override
    public final Object[] newArray(int i) {
        // Uses the same mapping as createFromParcel (0, 1, then anything else), so array element
        // types match the objects that branch creates.
        switch (type) {
            case 0:
                return new GoogleSignInAccount[i];
            case 1:
                return new GoogleSignInOptions[i];
            default:
                return new SignInAccount[i];
        }
    }
}
