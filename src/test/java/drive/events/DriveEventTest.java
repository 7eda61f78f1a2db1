/*
 * Checks the parcel format and text of the Drive events. A ChangeEvent is one object header
 * holding string field 2 and int field 3. ChangesAvailableEvent and CompletionEvent read back
 * through their CREATORs from one parcel, in write order. toString prints tracking tags quoted and
 * comma-joined, or <null> when there are none.
 */
package drive.events;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.android.gms.drive.DriveId;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import parcel.ParcelReader;

@RunWith(RobolectricTestRunner.class)
public class DriveEventTest {

    @Test
    public void changeEventWritesDriveIdThenFlagsInsideOneObject() {
        Parcel parcel = Parcel.obtain();
        new ChangeEvent(new DriveId("file-7"), 0x1f).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        // The header int has 0xFFFF in its upper half and 20293 in its low 16 bits; the next int
        // is the body length, so adding the position after it gives the end.
        assertEquals(0xFFFF0000 | 20293, parcel.readInt());
        int end = parcel.readInt() + parcel.dataPosition();
        int idField = parcel.readInt();
        // A field header keeps the field number in its low 16 bits, and ParcelReader.createString
        // is handed that header to read the string.
        assertEquals(2, idField & 0xFFFF);
        assertEquals("file-7", ParcelReader.createString(parcel, idField));
        // Field 3 with size 4 in the upper half, then the flags int, after which the object ends.
        assertEquals(4 << 16 | 3, parcel.readInt());
        assertEquals(0x1f, parcel.readInt());
        assertEquals(end, parcel.dataPosition());
        parcel.recycle();
    }

    @Test
    public void eventsReadBackThroughTheirCreators() {
        Parcel parcel = Parcel.obtain();
        ChangesAvailableEvent changes = new ChangesAvailableEvent(new ChangesAvailableOptions(5, true, new ArrayList<>()));
        changes.writeToParcel(parcel, 0);
        // Both events share one parcel, so each creator must stop at its own object's end for the
        // next to read from the right place.
        new CompletionEvent(new DriveId("f"), "t", null, null, null, new ArrayList<>(Arrays.asList("a", "b")), 3, null).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        assertEquals(changes, ChangesAvailableEvent.CREATOR.createFromParcel(parcel));
        CompletionEvent done = CompletionEvent.CREATOR.createFromParcel(parcel);
        // toString labels the list of tags trackingTag, while the trackingTag field holds the
        // separate string t.
        assertEquals("CompletionEvent [id=f, status=3, trackingTag='a','b']", done.toString());
        assertEquals("t", done.trackingTag);
        parcel.recycle();
    }

    @Test
    public void completionEventQuotesTrackingTagsAndPrintsNullTags() {
        CompletionEvent tagged = new CompletionEvent(new DriveId("f"), null, null, null, null, new ArrayList<>(Arrays.asList("a", "b")), 3, null);
        CompletionEvent untagged = new CompletionEvent(new DriveId("f"), null, null, null, null, null, 3, null);

        assertEquals("CompletionEvent [id=f, status=3, trackingTag='a','b']", tagged.toString());
        assertEquals("CompletionEvent [id=f, status=3, trackingTag=<null>]", untagged.toString());
        // changeFlags print in hex, so 0x1f shows as 1f.
        assertEquals("ChangeEvent [id=f,changeFlags=1f]", new ChangeEvent(new DriveId("f"), 0x1f).toString());
    }
}
