/*
 * Axis-aligned box with float edges. setToTransformedBox sets it to the smallest box that encloses
 * a rectangle after a 2D affine transform, and intersects compares its edges with four given
 * values.
 */
package game.render;

public final
class BoundingBox {
    public float bottom;
    public float left;
    public float right;
    public float top;
    
    public final 
    boolean intersects( final float right , final float top , final float left , final float bottom )
    {
        // True when this.left ≤ left, this.right ≥ right, this.top ≤ bottom and this.bottom ≥ top,
        // with equal values counting. For a box at 0,0,10,10, the arguments right 2, top 3, left
        // 5, bottom 7 give true.
        return !( this.left > left   )
               &&
               !( this.right < right  )
               &&
               !( this.top > bottom   )
               &&
               !( this.bottom < top   );
    }
    
    public final
    void setToTransformedBox( final Transform2D transform , final float boxRight , final float boxTop , final float boxLeft , final float boxBottom )
    {
        final float transformA = transform.m00;
        final float transformB = transform.m01;
        final float transformC = transform.m02;
        final float transformD = transform.m10;
        final float transformE = transform.m11;
        final float transformF = transform.m12;
        
        final float pivotX = ( boxRight + boxLeft   ) / 2F;
        final float pivotY = ( boxTop   + boxBottom ) / 2F;
        
        // The half-sizes can be negative, depending on the order of the arguments; the Math.abs
        // calls below make their sign irrelevant.
        final float scaleX = ( boxLeft   - boxRight ) / 2F;
        final float scaleY = ( boxBottom - boxTop   ) / 2F;
        
        final float translateX = pivotX * transformA + pivotY * transformB + transformC;
        final float translateY = pivotX * transformD + pivotY * transformE + transformF;
        
        // Each extent adds the absolute projections of both half-sizes. Half-sizes 2 and 1 under a
        // 90-degree rotation (m00 0, m01 -1, m10 1, m11 0) give extentX 1 and extentY 2.
        final float extentX = Math.abs( scaleX * transformA ) + Math.abs( scaleY * transformB );
        final float extentY = Math.abs( scaleX * transformD ) + Math.abs( scaleY * transformE );
        
        this.left   = translateX - extentX;
        this.top    = translateY - extentY;
        this.right  = translateX + extentX;
        this.bottom = translateY + extentY;
    }
    
    @Override
    public final
    String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append( "<Box " );
        sb.append( this.left   );
        sb.append( ","        );
        sb.append( this.top    );
        sb.append( ","        );
        sb.append( this.right  );
        sb.append( ","        );
        sb.append( this.bottom );
        sb.append( '>'        );
        
        return sb.toString();
    }
}
