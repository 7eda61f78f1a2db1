/*
 * Collision geometry made of polygon contours stored in one float array. Each contourOffsets entry
 * packs a point count in its top 8 bits and a start index in its low 24 bits, and vertexCount is
 * the number of such entries. Each start index points to the contour's left, top, right and
 * bottom, followed by its points as x,y pairs. intersects and intersectsBox first screen contours
 * by their boxes, then test edges, and fall back to containsPoint when one box lies inside the
 * other.
 */
package game.render;

import mojo.Base;

public final
class Region
extends Base
{
    /**
     * One box shared by every Region. computeBounds overwrites it, so its result has to be read
     * before the next call.
     */
    public static final BoundingBox scratchBox = new BoundingBox();
    public int    vertexCount;
    public int[]  contourOffsets;
    public float[] vertexCoords;
    
    public static
    boolean containsPoint( final float[] vertices , final int i0 , final int vertexCount , final float x , final float y )
    {
        // Two or fewer points enclose no area, so they never contain the point.
        if( vertexCount <= 2 )
        {
            return false;
        }
        
        float prevX = vertices[ i0     ];
        float prevY = vertices[ i0 + 1 ];
        
        int i = i0 + 2;
        int intersections = 0;

        // Even-odd ray test: counts the edges crossed by a ray going from (x, y) toward +x. Only
        // the vertexCount - 1 edges between consecutive points are tested; no edge joins the last
        // point back to the first.
        for( int j = 1 ; j < vertexCount ; j++ )
        {
            final float currX = vertices[ i++ ];
            final float currY = vertices[ i++ ];

            // The half-open rule counts a vertex lying on the ray only once and skips horizontal
            // edges, so currY - prevY below is never zero. For the points 0,0 4,0 4,4 0,4 0,0 and
            // the point 1,2, only the edge at x 4 counts, giving 1, which is odd, so the point is
            // inside.
            if( ( ( prevY <= y  ) & ( currY > y ) ) | ( ( prevY > y ) & ( currY <= y  ) ) )
            {
                if( x < prevX + ( currX - prevX ) * ( ( y - prevY ) / ( currY - prevY ) ) )
                {
                    intersections++;
                }
            }

            prevX = currX;
            prevY = currY;
        }

        return ( intersections & 1 ) != 0;
    }
    
    public static
    boolean intersects( final Region A , final Region B )
    {
        final int aVertexCount = A.vertexCount;
        final int bVertexCount = B.vertexCount;
        
        // A region with no contours never collides.
        if( ( aVertexCount == 0 ) | ( bVertexCount == 0 ) )
        {
            return false;
        }
        
        final int[]   aOffsets = A.contourOffsets;
        final int[]   bOffsets = B.contourOffsets;
        final float[] aVerts   = A.vertexCoords;
        final float[] bVerts   = B.vertexCoords;

        // Every contour of A is paired with every contour of B, and the first colliding pair
        // returns true.
        for( int aR = 0 ; aR < aVertexCount ; aR++ )
        {
            for( int bR = 0 ; bR < bVertexCount ; bR++ )
            {
                // The top 8 bits give the point count and the low 24 bits the start index into the
                // vertex array.
                final int aCount = ( aOffsets[ aR ] >> 24 ) & 255;
                final int aOff   = ( aOffsets[ aR ]       ) & 16777215;
                
                final int bCount = ( bOffsets[ bR ] >> 24 ) & 255;
                final int bOff   = ( bOffsets[ bR ]       ) & 16777215;

                final float aR_left   = aVerts[ aOff     ];
                final float aR_top    = aVerts[ aOff + 1 ];
                final float aR_right  = aVerts[ aOff + 2 ];
                final float aR_bottom = aVerts[ aOff + 3 ];

                final float bR_left   = bVerts[ bOff     ];
                final float bR_top    = bVerts[ bOff + 1 ];
                final float bR_right  = bVerts[ bOff + 2 ];
                final float bR_bottom = bVerts[ bOff + 3 ];
                
                boolean collision = false;
                if( boxesOverlap( aR_left , aR_top , aR_right , aR_bottom , bR_left , bR_top , bR_right , bR_bottom ) )
                {
                    // Contour points follow the four bounding box values
                    float prevX = aVerts[ aOff + 4 ];
                    float prevY = aVerts[ aOff + 5 ];

                    int aPos = aOff + 6;

                    for( int ai = 1 ; ai < aCount ; ai++ )
                    {
                        final float currX = aVerts[ aPos++ ];
                        final float currY = aVerts[ aPos++ ];
                        
                        // B's edges are walked only for an A edge that reaches B's contour box.
                        if( segmentsIntersect( bR_left , bR_top , bR_right , bR_bottom , prevX , prevY , currX , currY ) )
                        {
                            float othX = bVerts[ bOff + 4 ];
                            float othY = bVerts[ bOff + 5 ];

                            int bPos = bOff + 6;

                            for( int bi = 1 ; bi < bCount ; bi++ )
                            {
                                final float ocurrX = bVerts[ bPos++ ];
                                final float ocurrY = bVerts[ bPos++ ];

                                // Checking for parallel lines first and overlapping second
                                final float difX = currX - prevX;
                                final float difY = currY - prevY;
                                final float odifX = othX - ocurrX;
                                final float odifY = othY - ocurrY;

                                // s / cross is the position along A's edge and t / cross the
                                // position along B's edge. Both must lie in 0..1, endpoints
                                // included, and the tests below check this without dividing.
                                final float cross = difY * odifX - difX * odifY;

                                // nearly parallel segments count as not intersecting
                                boolean intersect = false;
                               
                                if( ! ( Math.abs( cross ) < 0.001F ) )
                                {
                                    final float offX = prevX - othX;
                                    final float offY = prevY - othY;
                                    final float s = odifY * offX - odifX * offY;
                                    final float t = difX * offY - difY * offX;

                                    // For example, the A edge 0,0 to 2,2 and the B edge 0,2 to 2,0
                                    // give cross -8 and s = t = -4. Both ratios are 0.5, so the
                                    // edges meet at 1,1.
                                    intersect = ! ( ( s * cross < 0F ) | ( Math.abs( s ) > Math.abs( cross ) )
                                                  | ( t * cross < 0F ) | ( Math.abs( t ) > Math.abs( cross ) ) );
                                }
                                
                                if( intersect )
                                {
                                    collision = true;
                                    // The break leaves only the B loop. The remaining A edges are
                                    // still walked, but collision stays true.
                                    break;
                                }

                                othX = ocurrX;
                                othY = ocurrY;
                            }
                        }

                        prevX = currX;
                        prevY = currY;
                    }

                    if( collision == false )
                    {
                        // With no crossing found, a single point decides. If A's box sits inside
                        // B's, A's last point (prevX, prevY after the loop, or its first point
                        // when aCount is 1) is tested against B's polygon. If B's box sits inside
                        // A's, B's first point is tested against A's polygon.
                        if(    ( aR_left   >= bR_left   ) & ( aR_right  <= bR_right  )
                             & ( aR_top    >= bR_top    ) & ( aR_bottom <= bR_bottom )
                          )
                        {
                            // A's bounds inside B's bounds
                            collision = containsPoint( bVerts , bOff + 4 , bCount , prevX , prevY );
                        }
                        else if
                          (    ( bR_left   >= aR_left   ) & ( bR_right  <= aR_right  )
                             & ( bR_top    >= aR_top    ) & ( bR_bottom <= aR_bottom )
                          )
                        {
                            // B's bounds inside A's bounds
                            collision = containsPoint( aVerts , aOff + 4 , aCount , bVerts[ bOff + 4 ] , bVerts[ bOff + 5 ] );
                        }
                    }
                }

                if( collision )
                {
                    return true;
                }
            }
        }

        return false;
    }
    
    public static
    boolean intersectsBox( final Region A , final float bL , final float bT , final float bR , final float bB )
    {
        final int aVertexCount = A.vertexCount;

        if( aVertexCount == 0 )
        {
            return false;
        }

        final int[]   aOffsets = A.contourOffsets;
        final float[] aVerts   = A.vertexCoords;

        for( int aR = 0 ; aR < aVertexCount ; aR++ )
        {
            final int aCount = ( aOffsets[ aR ] >> 24 ) & 255;
            final int aOff   = ( aOffsets[ aR ]       ) & 16777215;

            final float aR_left   = aVerts[ aOff     ];
            final float aR_top    = aVerts[ aOff + 1 ];
            final float aR_right  = aVerts[ aOff + 2 ];
            final float aR_bottom = aVerts[ aOff + 3 ];

            // A contour whose box touches the query box returns true in any of three cases: an
            // edge reaches the box, the contour's box lies inside the query box, or the query box
            // lies inside the contour's box and its corner bL, bT is inside the polygon.
            if( boxesOverlap( aR_left , aR_top , aR_right , aR_bottom , bL , bT , bR , bB ) )
            {
                float prevX = aVerts[ aOff + 4 ];
                float prevY = aVerts[ aOff + 5 ];

                int aPos = aOff + 6;
                for( int ai = 1 ; ai < aCount ; ai++ )
                {
                    final float currX = aVerts[ aPos++ ];
                    final float currY = aVerts[ aPos++ ];

                    if( segmentsIntersect( bL , bT , bR , bB , prevX , prevY , currX , currY ) )
                    {
                        return true;
                    }

                    prevX = currX;
                    prevY = currY;
                }

                if( ( aR_left >= bL ) & ( aR_right <= bR ) & ( aR_top >= bT ) & ( aR_bottom <= bB ) )
                {
                    return true;
                }
                else if( ( bL >= aR_left ) & ( bR <= aR_right ) & ( bT >= aR_top ) & ( bB <= aR_bottom ) )
                {
                    if( containsPoint( aVerts , aOff + 4 , aCount , bL , bT ) )
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static
    boolean boxesOverlap( final float aR_left , final float aR_top , final float aR_right , final float aR_bottom , final float bR_left , final float bR_top , final float bR_right , final float bR_bottom )
    {
        // Edges are inclusive, so boxes that only touch still overlap: 0,0,10,10 against
        // 10,5,20,15 returns true. The bitwise | evaluates every comparison, and since none has
        // side effects the result equals the || form.
        return ! ( ( bR_right < aR_left ) | ( bR_left > aR_right ) | ( bR_top > aR_bottom ) | ( bR_bottom < aR_top ) );
    }
    
    public static
    boolean segmentsIntersect( final float L , final float T , final float R , final float B , final float NW_x , final float NW_y , final float SE_x , final float SE_y )
    {
        // Rejects the segment when both endpoints lie beyond the same side of the box; otherwise
        // the line test below decides.
        if
        (
              (   ( NW_x > R )  & ( SE_x > R )   )
            | ( ( NW_x < L ) & ( SE_x < L ) )
            | (   ( NW_y > B ) & ( SE_y > B ) )
            | ( ( NW_y < T )  & ( SE_y < T )  )
        )
        {
            return false;
        }

        return segmentInBoundsGeneric( L , T , R , B , NW_x , NW_y , SE_x , SE_y );
    }
    
    // The segment's line crosses the box unless all four corners lie on the same side of it
    private static
    boolean segmentInBoundsGeneric( final float r_NW_x , final float r_NW_y , final float r_SE_x , final float r_SE_y , final float l_NW_x , final float l_NW_y , final float l_SE_x , final float l_SE_y )
    {
        // These are the coefficients of the line A*x + B*y + C = 0 through both segment endpoints;
        // substituting either endpoint gives 0.
        final float C = l_SE_x * l_NW_y - l_NW_x * l_SE_y;
        final float A = l_SE_y - l_NW_y;
        final float B = l_NW_x - l_SE_x;

        // Each value gives the signed side of one box corner relative to that line.
        final float v_NW = A * r_NW_x + B * r_NW_y + C;
        final float v_NE = A * r_NW_x + B * r_SE_y + C;
        final float v_SE = A * r_SE_x + B * r_SE_y + C;
        final float v_SW = A * r_SE_x + B * r_NW_y + C;

        // A corner lying exactly on the line counts as non-negative. So a line that only touches
        // one corner, with the other three on the non-negative side, reports no crossing.
        final boolean inline =
            v_NW >= 0 & v_NE >= 0 & v_SE >= 0 & v_SW >= 0
                | v_NW < 0 & v_NE < 0 & v_SE < 0 & v_SW < 0
        ;

        if( inline )
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    
    public final
    void computeBounds()
    {
        // The result goes into the shared scratchBox instead of a new box.
        final BoundingBox box  = Region.scratchBox;
        final int vertexCount  = this.vertexCount;
        final int[] offsets    = this.contourOffsets;
        final float[] vertices = this.vertexCoords;
        
        // With no contours the box is set to all zeros.
        if( vertexCount == 0 )
        {
            box.left   = 0F;
            box.top    = 0F;
            box.right  = 0F;
            box.bottom = 0F;
        }
        else
        {
            // Starts from the first contour's box, taking the low 24 bits of its entry as the
            // start index.
            int offset = offsets[ 0 ] & 16777215;
            float minL = vertices[     offset ];
            float maxT = vertices[ 1 + offset ];
            float maxR = vertices[ 2 + offset ];
            float minB = vertices[ 3 + offset ];
            
            for( int i = 1 ; i < vertexCount ; i++ )
            {
                offset = offsets[ i ] & 16777215;
                // left and top keep the smaller value, right and bottom the larger. Contour boxes
                // 0,2,5,8 and 3,1,9,6 combine to 0,1,9,8.
                minL = Math.min( minL , vertices[ offset ] );
                maxT = Math.min( maxT , vertices[ 1 + offset ] );
                maxR = Math.max( maxR , vertices[ 2 + offset ] );
                minB = Math.max( minB , vertices[ 3 + offset ] );
            }
            
            box.left   = minL;
            box.top    = maxT;
            box.right  = maxR;
            box.bottom = minB;
        }
    }
}
