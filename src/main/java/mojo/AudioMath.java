package mojo;

/**
 * Conversions between the players' units and the linear factors the mixer applies.
 */
public final class AudioMath
{
    // E.g. -6 dB gives about 0.5, 0 dB gives 1.
    public static float decibels2amplitude(float decibels)
    {
        return (float) Math.pow(10.0, decibels / 20.0);
    }

    // E.g. 12 semitones give 2, an octave up.
    public static float semitones2frequency(float semitones)
    {
        return (float) Math.pow(2.0, semitones / 12.0);
    }
}
