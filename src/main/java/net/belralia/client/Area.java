package net.belralia.client;

import net.belralia.shared.Resettable;

/**
 * A graphical area of specified geometry.
 */
public class
    Area
        implements Resettable
{
    public int      segmentId = 0, thickness = 0;
    public byte     kind = 0;
    /**
     * Sized pointCount + 1 by init: one slot for the start point and one for each addPoint.
     */
    public int[]  xs = null, ys = null;
    private int points = 0;
    private Rectangle area;

    /** Vertex count currently held in {@link #xs}/{@link #ys}. */
    public  final   int
        getPointCount()
    {
        return this.points;
    }

    /** Offsets all points in this area by the provided (x,y)
     */
    public  final   void
        translate( int      x, int  y )
    {
        for ( int  i = 0; i < this.points; ++i )
        {
            this.xs[ i ] += x;
            this.ys[ i ] += y;
        }
        this.area.x += x;
        this.area.y += y;
    }


    /**
     * Expects points to be 0, either fresh or after reset. The start point is stored at the
     * current count, so a non-zero count can overrun the new arrays.
     */
    public final  void
        init( int           segmentId, int        thickness,
              byte          shapeType,
              int           startX,  int        startY,
              int           pointCount )
    {
        this.segmentId = segmentId;
        this.thickness = thickness;
        this.kind = shapeType;

        // The fresh rectangle is zero-sized until recalculateBounds runs.
        this.area = new Rectangle();

        this.xs = new int[ pointCount + 1 ];
        this.ys = new int[ pointCount + 1 ];

        this.xs[ this.points ] = startX;
        this.ys[ this.points ] = startY;

        this.points += 1;
    }


    /**
     * Each vertex moves along one axis only, so every edge is horizontal or vertical. From
     * (10,10), addPoint(true,5) gives (15,10), then addPoint(false,-3) gives (15,7). The call is
     * ignored before init or once the arrays are full.
     */
    public final  void
        addPoint( boolean   adjustX, int  delta )
    {
        if ( ( this.points > 0 ) && ( this.points < this.xs.length ) )
        {
            int  x = this.xs[ this.points - 1 ];
            int  y = this.ys[ this.points - 1 ];

            //  Add the delta to the appropriate co-ordinate.
            if ( adjustX )
            {
                x += delta;
            }
            else
            {
                y += delta;
            }

            this.xs[ this.points ] = x;
            this.ys[ this.points ] = y;

            this.points += 1;
        }
    }


    @Override
    public final void
        reset()
    {
        // Only the segment id is cleared; the thickness and the rectangle stay. init replaces the
        // rectangle.
        this.segmentId = 0;
        this.kind = 0;
        this.xs = null;
        this.ys = null;
        this.points = 0;
    }


    /**
     * Fewer than 3 points never contain anything. Exactly 4 points use the bounding rectangle,
     * edges inclusive. That case reads recalculateBounds output, so a zero-sized rectangle gives
     * false.
     */
    public  final   boolean
        contains( int       x, int  y )
    {
        boolean result = false;

        if ( this.points > 2 )
        {
            if ( this.points == 4 )
            {
                Rectangle   rect = this.area;

                result = ( ( rect.width > 0 ) && ( rect.height > 0 ) &&
                            ( x >= rect.x ) && ( x <= ( rect.x + rect.width ) ) &&
                            ( y >= rect.y ) && ( y <= ( rect.y + rect.height ) ) );
            }
            else
            //    Use a poly-shape: count the edges crossed by a horizontal
            //    ray running from (x,y) to the right.  An odd count means
            //    the point lies inside the area.
            {
                int   n = 0;
                // Starting from the last vertex makes the closing edge, last to first, the first
                // one tested.
                int   lastX = this.xs[ this.points - 1 ],
                        lastY = this.ys[ this.points - 1 ],
                        x1 = 0, y1 = 0;


                for ( int   i = 0; i < this.points; ++i )
                {
                    x1 = this.xs[ i ];
                    y1 = this.ys[ i ];

                    //    Check that the line doesn't run flat along the scan.
                    if ( y1 != lastY )
                    {
                        int     minX = Math.min( x1, lastX );

                        //    Ignore lines lying wholly at or left of the point.
                        if ( x < Math.max( x1, lastX ) )
                        {
                            if ( y1 < lastY )
                            {
                                //    Line runs from (x1,y1) to (lastX,lastY)
                                if ( ( y >= y1 ) && ( y < lastY ) )
                                {
                                    //    Must cross the scan.  Need to check
                                    //    that this lies within range.
                                    if ( x < minX )
                                    {
                                        ++n;
                                    }
                                    else
                                    {
                                        // Horizontal offset from x1 where the edge meets height y,
                                        // truncated by integer division. For edge (0,0)-(10,10) at
                                        // y=5: 5*10/10 = 5, so the edge counts when x < 5.
                                        int  xCross =
                                                    ( ( y - y1 ) *
                                                        ( lastX - x1 ) ) /
                                                    ( lastY - y1 );

                                        if ( ( x - x1 ) < xCross )
                                        {
                                            ++n;
                                        }
                                    }
                                }
                            }
                            else
                            if ( ( y >= lastY ) &&
                                 ( y < y1 ) )
                            {
                                //    Line runs from (lastX,lastY) to (x1,y1)
                                //    Must cross the scan.  Need to check
                                //    that this lies within range.
                                if ( x < minX )
                                {
                                    ++n;
                                }
                                else
                                {
                                    // Negating both sides of the slope leaves the ratio unchanged,
                                    // so the same ratio serves when measuring from lastX.
                                    int     xCross = ( ( y - lastY ) *
                                                        ( lastX - x1 ) ) /
                                                        ( lastY - y1 );

                                    if ( ( x - lastX ) < xCross )
                                    {
                                        ++n;
                                    }
                                }
                            }
                        }
                    }

                    lastX = x1;
                    lastY = y1;
                }

                //    Check for even/odd.
                result = ( ( n & 1 ) != 0 );
            }
        }
        return result;
    }


    /**
     * Must run after the last addPoint for contains() to use the current bounds. Width and height
     * are max minus min, so a single point gives 0 for both.
     */
    public final  void
        recalculateBounds()
    {
        int     maxY = Integer.MIN_VALUE,
                minY = Integer.MAX_VALUE,
                minX = Integer.MAX_VALUE,
                maxX = Integer.MIN_VALUE;

        for ( int   i = 0, x, y; i < this.points; ++i )
        {
            x = this.xs[ i ];
            minX = Math.min( minX, x );
            maxX = Math.max( maxX, x );

            y = this.ys[ i ];
            minY = Math.min( minY, y );
            maxY = Math.max( maxY, y );
        }

        this.area.x = minX;
        this.area.y = minY;
        this.area.width = maxX - minX;
        this.area.height = maxY - minY;
    }
}
