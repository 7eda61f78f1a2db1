/*
 * A mod value written with a leading # is parsed as hex, so #ff reads back as 255 through the
 * endpoint registered first.
 */
package mojo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ModdingTest {

    @Test
    public void hashValuesAreHexNumbers() {
        int mask = Modding.addEndpoint("mod", "mask");
        Modding.updateData("mod", "# colours\nmask = #ff\n");
        assertEquals(255, Modding.getInt(mask, -1));
    }
}
