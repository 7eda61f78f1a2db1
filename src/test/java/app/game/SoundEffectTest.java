/*
 * Checks that SoundEffect.playRandomVariant picks a variant by weight and skips a play that comes
 * too soon after the last one. sampleStarts holds the running totals 1 and 4 out of count 4, so
 * variant 1 gets 3 chances in 4.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mojo.Datum;
import mojo.GameHost;
import mojo.Sound;
import org.junit.Test;

public class SoundEffectTest {

    @Test
    public void picksWeightedVariantsAndKeepsTheMinimumGap() {
        int[] plays = new int[2];
        SoundEffect effect = new SoundEffect();
        // variants with weights 1 and 3 at the shared arrays' slots 0 and 1
        effect.packedRange = 2 << 24;
        SoundEffect.sampleStarts[0] = 1;
        SoundEffect.sampleStarts[1] = 4;
        effect.count = 4;
        effect.priority = 3;
        for (int i = 0; i < 2; i++) {
            int variant = i;
            SoundEffect.players[i] = new Sound() {
                @Override
                public void play() {
                    plays[variant]++;
                }
            };
        }
        Datum.table = new Datum[] {effect};

        GameHost.inputCounter = 7920;
        SoundEffect.playRandomVariant(0);
        // The second call at the same inputCounter is held back, so only one play is counted.
        SoundEffect.playRandomVariant(0);
        assertEquals(1, plays[0] + plays[1]);
        for (int i = 1; i <= 400; i++) {
            // 3 ticks of 264 units apart
            GameHost.inputCounter = 7920 + i * 792;
            SoundEffect.playRandomVariant(0);
        }
        assertEquals(401, plays[0] + plays[1]);
        // Variant 1 should land about three times as often as variant 0. More than twice is a
        // loose bound on that.
        assertTrue(plays[1] > 2 * plays[0]);
    }
}
