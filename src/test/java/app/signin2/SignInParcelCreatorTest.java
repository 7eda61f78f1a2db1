/*
 * Checks sign-in parcel reading and scope ordering. GoogleSignInAccount.CREATOR reads fields by
 * number in whatever order they were written, skips numbers it does not know and leaves the parcel
 * just past the object. ScopeComparator orders scopes by URI, case-sensitively, so upper case
 * sorts before lower.
 */
package app.signin2;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import parcel.ParcelWriter;

@RunWith(RobolectricTestRunner.class)
public class SignInParcelCreatorTest {

    @Test
    public void readsAccountFieldsInAnyOrderAndSkipsUnknownOnes() {
        Parcel parcel = Parcel.obtain();
        int start = ParcelWriter.beginObjectHeader(parcel, 20293);
        // Field 8 with size 8 holds a long; the unknown field 13 sits between it and field 2 to
        // show that it is skipped.
        ParcelWriter.writeHeader(parcel, 8, 8);
        parcel.writeLong(1700000000L);
        ParcelWriter.writeString(parcel, 13, "unknown", false);
        ParcelWriter.writeString(parcel, 2, "player-1", false);
        ParcelWriter.finishObjectHeader(parcel, start);
        // An int written after the object checks that the creator stops exactly at the object's
        // end.
        parcel.writeInt(99);
        parcel.setDataPosition(0);

        GoogleSignInAccount account = GoogleSignInAccount.CREATOR.createFromParcel(parcel);

        assertEquals("player-1", account.id);
        assertEquals(1700000000L, account.i);
        assertEquals(99, parcel.readInt());
        parcel.recycle();
    }

    @Test
    public void scopesSortByCaseSensitiveUri() {
        List<Scope> scopes = new ArrayList<>(Arrays.asList(new Scope(1, "profile"), new Scope(1, "email"), new Scope(1, "Games")));
        scopes.sort(ScopeComparator.SCOPE_COMPARATOR);

        assertEquals("[Games, email, profile]", scopes.toString());
    }
}
