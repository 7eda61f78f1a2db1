/*
 * Curve of integer keys and float values, read from a bit stream and sampled by linear
 * interpolation between neighbouring keys. readDatum has to run first, because it sets firstKey,
 * lastKey and the starting cursor. interpolate then updates cursor, so each search starts at the
 * last segment found.
 */
package game.render;

import mojo.BitStreamReader;
import mojo.Datum;

public final
class PiecewiseCurve
        extends Datum
{
    public short[] keys;
    public float[] values;
    public int firstKey, lastKey, cursor;
    
    public final float interpolate( float t )
    {
        // A t at or below firstKey gives the first value. A truncated t at or above lastKey gives
        // values[keys.length - 1].
        final int   st = ( int ) t;
        final short[] H = keys;
        int L = 0, j, H_i = H.length - 1;
        
        if( t <= firstKey )
            return values[ 0 ];
        if( st >= lastKey )
            return values[ H_i ];
        
        // binary search
        for( j = cursor ;; j = ( L + H_i ) / 2 )
        {
            if( st < H[ j ] )
            {
                H_i = j;
            }
            else if( st >= H[ j + 1 ] )
                L = j;
            else
            {
                // Reached only when keys[j] ≤ st < keys[j+1], so the divisor is never zero. With
                // keys 0,10,20, values 0,100,50 and t = 15, the result is 100 + (50 - 100) * 0.5 =
                // 75.
                cursor = j;
                return values[ j ] + ( values[ j + 1 ] - values[ j ] )
                                     * ( ( t - H[ j ] ) / ( H[ j + 1 ] - H[ j ] ) );
            }
        }
    }

    @Override
    public final
    void readDatum( final BitStreamReader dis )
    {
        this.keys = dis.readShortArray();
        final int valLen = dis.readVarLength();

        final float[] values;
        {
            if( valLen == 0 )
            {
                values = BitStreamReader.FLOAT_ARRAY;
            }
            else
            {
                int      pos = dis.position;
                final byte[] buf = dis.data;

                dis.position = pos + valLen * 4;
                values = new float[ valLen ];

                for( int i = 0; i < valLen; i++ )
                {
                    final int p = pos + i * 4;

                    // Each float is read big-endian. The first byte needs no mask because its
                    // sign-extended bits are shifted out of the int.
                    values[ i ] = Float.intBitsToFloat(
                            ( buf[ p + 0 ] << 24 )
                            | ( ( buf[ p + 1 ] & 255 ) << 16 )
                            | ( ( buf[ p + 2 ] & 255 ) << 8 )
                            | ( buf[ p + 3 ] & 255 )
                    );
                }
            }
        }

        this.values = values;

        // Two more bytes are consumed and ignored; dropping these reads would shift every later
        // read.
        dis.readByte();
        dis.readByte();

        final int kLim = keys.length - 1;
        this.firstKey  = keys[ 0 ];
        this.lastKey   = keys[ kLim ];
        this.cursor    = kLim / 2;
    }
}
