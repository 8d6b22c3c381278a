import java.util.Random;

/**
 * World tables: the map, the sprite types, the items, the effects and the encounters
 */
final class Data implements GameConstants
{

    ////////////////////////////////////////////////////////////////////////////////
    // sprite types: 0 hero, 1 townsperson, 2 monster, 3 city, 4 speech bubble, 5 item icons

    /** per sprite type: solid flag, then the collision box x, y, width, height */
    static byte[][] collisionBoxes = {
        { 0, 2, 2, 12, 12 },
        { 1, 2, 2, 12, 12 },
        { 0, 2, 2, 12, 12 },
        { 1, 0, 0, 16, 16 },
        { 0, 0, 0, 16, 16 },
        { 0, 0, 0, 16, 16 }
    };

    /** timed effects 26..43: up to four pairs of derived effect id and value */
    static int[][] effectTable = new int[44][8];

    /**
     * The derived ids are hero effect slots that the battle code reads. GameCanvas adds
     * effects[14] to a unit's attack, takes effects[16] off damage that reaches the hero, and
     * heals effects[10] HP at the end of each round. The table has 44 rows to match the hero's 44
     * effect slots.
     */
    static
    {
        effectTable[26][0] = 14;     // strength: +50% attack
        effectTable[26][1] = 50;
        effectTable[27][0] = 16;     // iron skin: +50% defense
        effectTable[27][1] = 50;
        effectTable[28][0] = 10;     // regeneration: 10% of max HP each round
        effectTable[28][1] = 10;
    }

    /**
     * Item table: kind (0 key, 1 goods, 2 card, 3 upgrade), price, attack, HP, effect id, effect rounds,
     * raised stat index, amount, icon cell, parent item
     */
    static int[][] itemTable = {
        { 0, 30, 0, 0, 0, 0, 0, 0, 0, 1 },
        { 0, 200, 0, 0, 0, 0, 0, 0, 1, -1 },
        { 1, 10, 0, 20, 0, 0, 0, 0, 2, -1 },
        { 1, 25, 0, 0, 26, 3, 0, 0, 3, -1 },
        { 1, 25, 0, 0, 27, 3, 0, 0, 4, -1 },
        { 3, 20, 0, 0, 0, 0, 3, 5, 5, -1 },
        { 3, 30, 0, 0, 0, 0, 7, 1, 5, -1 },
        { 3, 30, 0, 0, 0, 0, 8, 1, 5, -1 },
        { 3, 20, 0, 0, 0, 0, 9, 1, 5, -1 },
        { 3, 20, 0, 0, 0, 0, 10, 1, 5, -1 },
        { 3, 20, 0, 0, 0, 0, 11, 1, 5, -1 },
        { 3, 50, 0, 0, 0, 0, 3, 15, 5, -1 },
        { 3, 80, 0, 0, 0, 0, 7, 3, 5, -1 },
        { 3, 80, 0, 0, 0, 0, 8, 3, 5, -1 },
        { 3, 15, 0, 0, 0, 0, 1, 10, 5, -1 },
        { 2, 10, 2, 6, 0, 0, 0, 0, 6, -1 },
        { 2, 15, 3, 8, 0, 0, 0, 0, 7, -1 },
        { 2, 20, 4, 10, 0, 0, 0, 0, 8, -1 },
        { 2, 25, 5, 12, 0, 0, 0, 0, 9, -1 },
        { 2, 40, 6, 16, 0, 0, 0, 0, 10, -1 },
        { 2, 30, 5, 10, 0, 0, 0, 0, 11, -1 },
        { 2, 50, 7, 20, 0, 0, 0, 0, 12, -1 },
        { 2, 90, 10, 30, 0, 0, 0, 0, 13, -1 }
    };

    /** the enemy cards of each encounter */
    static final int[][] encounters = {
        { 15, 15 },
        { 16, 17 },
        { 18, 16, 17 },
        { 21, 22 }
    };

    /**
     * Sprite placements: type, tile x, tile y, then by type:
     * townsperson: text id of its line, patrol side, patrol span;
     * monster: respawn frames, then pairs of encounter and weight;
     * city: facility bits (Shop, Trainer, Market, Inn, Leave), then pairs of item and stock
     */
    static final int[][] placements = {
        { 0, 4, 4 },
        { 1, 7, 8, 400, 0, 2 },
        { 1, 16, 5, 401, 1, 3 },
        { 2, 14, 14, 150, 0, 3, 1, 1 },
        { 2, 15, 19, 150, 1, 2, 2, 1 },
        { 2, 20, 21, 150, 2, 2, 3, 1 },
        { 3, 8, 4, 31, 0, 3, 2, 5, 3, 2, 4, 2, 15, 3, 16, 2, 19, 1 },
        { 3, 8, 21, 25, 1, 1, 2, 5, 20, 2, 21, 1 }
    };

    /** the map, 24x24 tiles of 16 pixels: '.' grass, '#' wall or water, 'G' gate */
    static final String[] map = {
        "########################",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#..........####........#",
        "#......................#",
        "#......................#",
        "#...................##.#",
        "#...................##.#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "####G###################",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "########################"
    };

    /** the sprites on the map, [0] is the hero */
    static Sprite[] mapSprites;

    /** the hero while a game runs, else null */
    static Sprite hero;

    /** 1 while a screen covers the world */
    static int mode;

    /** set by a monster that touched the hero */
    static boolean battlePending;

    /** the encounter of that monster */
    static int lastEncounter;

    /**
     * Unit steps indexed by direction: 0 up, 1 right, 2 down, 3 left, the same order directionTo
     * returns.
     */
    private static final int[] stepX = { 0, 1, 0, -1 };
    private static final int[] stepY = { -1, 0, 1, 0 };

    private static final Random random = new Random();

    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Direction from a point to a target by the larger axis
     *
     * @return 0 up, 1 right, 2 down, 3 left, or -1 when both axes are equal
     */
    static int directionTo( int x, int y, int targetX, int targetY )
    {
        int dx = targetX - x;
        int dy = targetY - y;

        // Equal axes give no direction, and so does the point itself; callers must handle -1, as
        // leaveCity does by picking down.
        if( Math.abs( dx ) == Math.abs( dy ) )
            return -1;

        // Example: from (0, 0) to (5, -3) the x axis is larger, so the result is 1 (right).
        if( Math.abs( dx ) > Math.abs( dy ) )
            return dx > 0 ? 1 : 3;

        return dy > 0 ? 2 : 0;
    }

    static boolean rectsOverlap( int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2 )
    {
        // Boxes are half-open: two 16-wide boxes at x 0 and x 16 touch but do not overlap.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    static boolean isAnyKeyHeld( int mask )
    {
        // A key counts while held, or when it was tapped and released within the current frame.
        return 0 != ( ( GameCanvas.held | GameCanvas.keys ) & mask );
    }

    static int randomBetween( int low, int high )
    {
        // Both ends are inclusive, so randomBetween(1, 3) gives 1, 2 or 3. high must be at least
        // low, or Random.nextInt throws.
        return low + random.nextInt( high - low + 1 );
    }

    /**
     * Divide, rounding away from zero
     */
    static int divideRoundUp( int value, int divisor )
    {
        // Example: 7 over 2 gives (7 + 1) / 2 = 4.
        if( value >= 0 )
            return ( value + divisor - 1 ) / divisor;

        // Example: -7 over 2 gives -((2 + 7 - 1) / 2) = -4. divisor must be positive.
        return -( ( divisor - value - 1 ) / divisor );
    }

    static int squaredDistance( int x1, int y1, int x2, int y2 )
    {
        // Squared so no square root is needed; compare it with a squared radius.
        return ( x2 - x1 ) * ( x2 - x1 ) + ( y2 - y1 ) * ( y2 - y1 );
    }

    static boolean isOutOfBounds( int x, int y )
    {
        // The map is 24 tiles of 16 pixels each way, 384 pixels.
        return x < 0 || y < 0 || x >= 24 * 16 || y >= 24 * 16;
    }

    /**
     * Does the tile under the point block the hero
     */
    private static boolean isBlocking( int x, int y )
    {
        // Points off the map block, so the tile lookup below never indexes past the map.
        if( isOutOfBounds( x, y ) )
            return true;

        char tile = map[y >> 4].charAt( x >> 4 );

        // A gate lets the hero through only while it holds item 0; with no game running, a gate
        // blocks.
        if( 'G' == tile )
            return null == hero || !hero.hasItem( 0 );

        return '#' == tile;
    }

    /**
     * How far an edge point can move before it enters a blocking tile
     *
     * @return the distance, or dist when nothing blocks
     */
    static int calcEdgeOffset( int x, int y, int dir, int dist )
    {
        /* the right and bottom edges are exclusive */
        int edgeX = 1 == dir ? x - 1 : x;
        int edgeY = 2 == dir ? y - 1 : y;

        // Each step tests the first pixel beyond the edge. The result is the last distance that
        // stayed clear, and 0 when the very next pixel blocks.
        for( int d=1; d <= dist; d++ )
        {
            if( isBlocking( edgeX + stepX[dir] * d, edgeY + stepY[dir] * d ) )
                return d - 1;
        }

        return dist;
    }

    /**
     * How far a box can move before it touches a present solid sprite other than the hero
     *
     * @return the distance, or -1 when nothing is touched
     */
    static int findBlockingOffset( int x, int y, int w, int h, int dir, int dist )
    {
        int best = -1;

        for( int i=1; i < mapSprites.length; i++ )
        {
            Sprite s = mapSprites[i];

            // Only sprites with both states[1] and states[2] at 1 can stop the box.
            if( 1 != s.states[1] || 1 != s.states[2] )
                continue;

            int sx = s.posX + s.localBounds[0];
            int sy = s.posY + s.localBounds[1];

            // A sprite the box already overlaps is ignored, so a box caught inside it can still
            // move out.
            if( rectsOverlap( x, y, w, h, sx, sy, s.localBounds[2], s.localBounds[3] ) )
                continue;

            for( int d=1; d <= dist; d++ )
            {
                if( rectsOverlap( x + stepX[dir] * d, y + stepY[dir] * d, w, h, sx, sy, s.localBounds[2], s.localBounds[3] ) )
                {
                    // Keep the nearest blocker over all sprites; the inner loop stops at the first
                    // step that touches.
                    if( best < 0 || d - 1 < best )
                        best = d - 1;

                    break;
                }
            }
        }

        return best;
    }

    /**
     * The side direction that slides a box round the corner that stopped it
     *
     * @return 0..3, dir itself when there is no corner to slide round
     */
    static int nextDirection( int x, int y, int w, int h, int dir )
    {
        boolean first;
        boolean second;

        if( 0 == dir || 2 == dir )
        {
            // Probe the pixel row just beyond the leading edge, at both corners.
            int probeY = 0 == dir ? y - 1 : y + h;

            first = isBlocking( x, probeY );
            second = isBlocking( x + w - 1, probeY );

            // A corner to slide round exists only when one corner is blocked. Moving up with the
            // left corner blocked slides right (1); with the right corner blocked it slides left
            // (3).
            if( first != second )
                return first ? 1 : 3;
        }
        else
        {
            int probeX = 1 == dir ? x + w : x - 1;

            first = isBlocking( probeX, y );
            second = isBlocking( probeX, y + h - 1 );

            // Moving sideways, a blocked top corner slides down (2) and a blocked bottom corner
            // slides up (0).
            if( first != second )
                return first ? 2 : 0;
        }

        // Both corners blocked, or both clear, means no sliding.
        return dir;
    }
}
