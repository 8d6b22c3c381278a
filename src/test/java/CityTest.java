/*
 * Walks the new hero into a city and drives its inn, shop, market and trainer by key presses,
 * checking gold, HP and stock after each step. stats is the hero's own levelStats array, so
 * writing HP [2], max HP [3] or gold [4] sets up a case directly. Tests run in name order from the
 * open city screen (type 11).
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class CityTest extends GameDriver
{
    static int[] stats;

    @BeforeClass
    public static void boot() throws Exception
    {
        start();
        newGame( "Ren" );

        stats = Data.hero.levelStats;

        Sprite city = Data.mapSprites[6];

        // Holding RIGHT from 30 to the left walks the hero into the city.
        Data.hero.setPosition( city.posX - 30, city.posY );
        holdUntil( RIGHT, () -> topType() == 11 );
    }

    /** from the facility list: move down to a facility and choose it */
    static void facility( int index ) throws Exception
    {
        for( int i=0; i < index; i++ )
            key( DOWN );

        key( FIRE );
    }

    @Test
    public void a_innHealsForTenGoldOrSaysTooPoor() throws Exception
    {
        stats[2] = 5;

        facility( 3 );
        key( FIRE );
        waitFor( () -> topType() == 14 );
        assertTrue( GameCanvas.messageText.startsWith( "Ren" ) );

        key( FIRE );
        waitFor( () -> topType() == 11 && GameCanvas.top().children[4].active );
        assertEquals( "Rested", GameCanvas.messageText );
        // Resting restores HP to 30 and costs 10 gold, leaving 40.
        assertEquals( 30, stats[2] );
        assertEquals( 40, stats[4] );
        key( FIRE );

        stats[4] = 5;
        facility( 3 );
        key( FIRE );
        key( FIRE );
        waitFor( () -> GameCanvas.top().children[2].active );
        // With 5 gold the inn refuses with message 801 and takes nothing.
        assertEquals( 801, GameCanvas.top().children[2].code );
        assertEquals( 5, stats[4] );
        key( FIRE );
    }

    @Test
    public void b_shopBuysWithQuantityAndSellsAtHalfPrice() throws Exception
    {
        Sprite city = GameCanvas.activeCity;

        stats[4] = 50;
        facility( 0 );
        waitFor( () -> topType() == 24 );

        /* Buy: the Old key at 30, two of them are too dear */
        key( FIRE );
        key( FIRE );
        key( RIGHT );
        key( FIRE );
        waitFor( () -> GameCanvas.top().children[0].children[1].active );
        // Two at 30 make 60, more than the 50 held, so the refusal leaves gold untouched.
        assertEquals( 50, stats[4] );
        key( FIRE );

        key( FIRE );
        key( FIRE );
        waitFor( () -> Data.hero.bag.findByKey( 0 ) != null );
        // One key bought: 50 - 30 = 20, and city stock drops from 3 to 2.
        assertEquals( 20, stats[4] );
        assertEquals( 2, city.bag.findByKey( 0 ).count );

        /* Sell it back for 15 */
        key( BACK );
        key( DOWN );
        key( FIRE );
        key( FIRE );
        key( FIRE );
        waitFor( () -> Data.hero.bag.findByKey( 0 ) == null );
        // Selling pays half of 30, so gold goes from 20 to 35 and the key returns to the city's
        // stock.
        assertEquals( 35, stats[4] );
        assertEquals( 3, city.bag.findByKey( 0 ).count );
        key( BACK );

        /* an empty bag has nothing to sell */
        ListNode bag = Data.hero.bag;

        // An entry whose count reaches zero is unlinked, so the loop reads the new first entry.
        while( null != bag.next )
            Data.hero.addToBag( bag.next.key, -bag.next.count );

        key( FIRE );
        waitFor( () -> GameCanvas.top().children[1].children[1].active );
        // Sell with an empty bag shows message 802.
        assertEquals( 802, GameCanvas.top().children[1].children[1].code );
        key( FIRE );
        key( BACK );
        waitFor( () -> topType() == 11 );
    }

    @Test
    public void c_marketShowsStockAndTellsAnItem() throws Exception
    {
        facility( 2 );
        waitFor( () -> topType() == 28 );
        key( DOWN );
        key( FIRE );
        waitFor( () -> GameCanvas.messageText.startsWith( "Potion" ) );
        waitFor( () -> GameCanvas.messageText.isEmpty() );
        key( BACK );
        waitFor( () -> topType() == 11 );
    }

    @Test
    public void d_trainerRaisesAStatForGold() throws Exception
    {
        // Saved so the end can check that the trainer's nodes all went back.
        int free = ListNode.poolTop;

        stats[4] = 50;
        facility( 1 );
        waitFor( () -> topType() == 29 );
        assertEquals( 10, GameCanvas.shopList.size() - 1 );

        /* two Vitality for 40 gold: max HP +10 */
        key( FIRE );
        key( RIGHT );
        key( FIRE );
        // RIGHT makes it two, costing 40 of 50 gold and lifting max HP from 30 to 40.
        waitFor( () -> stats[3] == 40 );
        assertEquals( 10, stats[4] );

        waitFor( () -> GameCanvas.top().children[0].active );
        key( FIRE );
        key( FIRE );
        waitFor( () -> GameCanvas.top().children[2].active );
        // A second try with 10 gold is refused, leaving max HP at 40.
        assertEquals( 40, stats[3] );
        key( FIRE );

        key( BACK );
        waitFor( () -> topType() == 11 );
        assertEquals( free, ListNode.poolTop );
    }

    @Test
    public void e_stockRunsOutAndCountsStayBelowTheirLimit()
    {
        Sprite city = GameCanvas.activeCity;

        city.addToBag( 3, -2 );
        assertNull( city.bag.findByKey( 3 ) );

        // 999990 + 20 would pass 999999, so the sum is held there; 10 - 3 = 7 stays inside it.
        assertEquals( 999999, GameCanvas.addCapped( 999990, 6, 20 ) );
        assertEquals( 7, GameCanvas.addCapped( 10, 6, -3 ) );
    }
}
