/*
 * Box with int edges whose text form prints each edge divided by 65536, in the order left, top,
 * right, bottom; a stored 98304 prints as 1.5.
 */
package game.render;

public final
class FixedBoundingBox {
    public int bottom;
    public int left;
    public int right;
    public int top;
    
    @Override
    public final
    String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append( "<Box " );
        sb.append( this.left   / 65536F );
        sb.append( ","        );
        sb.append( this.top    / 65536F );
        sb.append( ","        );
        sb.append( this.right  / 65536F );
        sb.append( ","        );
        sb.append( this.bottom / 65536F );
        sb.append( '>'        );
        
        return sb.toString();
    }
}
