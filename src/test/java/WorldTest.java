/*
 * Plays the opening of a new game and checks naming, a locked gate, walls, townsfolk, a monster
 * battle and a city menu, then calls the collision and bag helpers directly. The tests run in name
 * order on one instance started once in boot. Test a creates the hero, and the later tests move it
 * with setPosition and walk it with holdUntil, which holds a direction until a condition holds.
 * Tests b, d, e and f leave the screen stack empty or the hero back in place for the next test.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class WorldTest extends GameDriver
{
    @BeforeClass
    public static void boot() throws Exception
    {
        start();
    }

    /**
     * Reads Data.hero on every call, so a test always sees the current hero object.
     */
    static Sprite hero()
    {
        return Data.hero;
    }

    @Test
    public void a_newGameAsksANameAndRefusesAnEmptyOne() throws Exception
    {
        // FIRE on the first menu entry is expected to open a TextBox that asks for the name.
        key( FIRE );
        waitFor( () -> Display.getDisplay( IMARPG.instance ).getCurrent() instanceof TextBox );

        TextBox box = (TextBox)Display.getDisplay( IMARPG.instance ).getCurrent();

        // A name made only of spaces is refused, and the same box stays current after
        // commandAction.
        box.setString( "  " );
        IMARPG.canvas.commandAction( null, box );
        assertSame( box, Display.getDisplay( IMARPG.instance ).getCurrent() );

        box.setString( "Aya" );
        IMARPG.canvas.commandAction( null, box );
        waitFor( () -> topType() == 37 );
        assertEquals( "Welcome, Aya", GameCanvas.messageText );

        key( FIRE );
        waitFor( () -> topType() == 13 );
        key( FIRE );
        waitFor( () -> GameCanvas.stackSize == 0 );

        // A new game places the hero at 64, 64 and loads 8 map sprites.
        assertEquals( 64, hero().posX );
        assertEquals( 64, hero().posY );
        assertEquals( 8, Data.mapSprites.length );
    }

    @Test
    public void b_gateStaysShutWithoutKeyAndOpensWithIt() throws Exception
    {
        // Without the key, walking down ends in the locked message with the hero held at y 258.
        holdUntil( DOWN, () -> topType() == 16 );
        assertEquals( "The gate is locked", GameCanvas.messageText );
        assertEquals( 258, hero().posY );
        key( FIRE );

        // With item 0 in the bag, the hero walks past y 272 (17 tiles of 16). The position and the
        // bag are then restored so later tests start without the key.
        hero().addToBag( 0, 1 );
        holdUntil( DOWN, () -> hero().posY > 17 * 16 );
        hero().setPosition( 64, 64 );
        hero().addToBag( 0, -1 );
    }

    @Test
    public void c_wallsStopTheHeroAndCornersSlideIt() throws Exception
    {
        hero().setPosition( 30, 60 );
        // The hero stops at y 14 and is still there 300 ms later.
        holdUntil( UP, () -> hero().posY == 14 );
        Thread.sleep( 300 );
        assertEquals( 14, hero().posY );

        /* along the east wall: the box touches it and still walks down */
        hero().setPosition( 330, 100 );
        // Against the east wall the hero stops at x 354, and it can still move down.
        holdUntil( RIGHT, () -> hero().posX == 354 );
        holdUntil( DOWN, () -> hero().posY > 130 );

        /* the box's right part is under the wall at tiles 11-14 of row 7: it slides left round it */
        hero().setPosition( 168, 140 );
        // 7 * 16 = 112 is the top of row 7. Walking up past it from x 168 is expected to move the
        // hero left.
        holdUntil( UP, () -> hero().posY < 7 * 16 );
        assertTrue( hero().posX < 168 );
    }

    @Test
    public void d_townsfolkPatrolAndTalk() throws Exception
    {
        Sprite walker = Data.mapSprites[2];
        int y = walker.posY;

        // mapSprites[2] changes its y without any input.
        waitFor( () -> walker.posY != y );

        Sprite talker = Data.mapSprites[1];

        // Walking right along the talker's row ends in text 400, and the talker's states[10]
        // becomes positive.
        hero().setPosition( 40, talker.posY );
        holdUntil( RIGHT, () -> topType() == 16 );
        assertEquals( GameCanvas.text( 400 ), GameCanvas.messageText );
        assertTrue( talker.states[10] > 0 );
        key( FIRE );
        waitFor( () -> GameCanvas.stackSize == 0 );
    }

    @Test
    public void e_monsterChasesAndStartsABattle() throws Exception
    {
        Sprite monster = Data.mapSprites[3];

        // Placing the hero 40 pixels above the monster starts a battle with no key press.
        // states[1] is 0 during the battle and becomes 1 after fleeing.
        hero().setPosition( monster.posX, monster.posY - 40 );
        waitFor( () -> topType() == 9 );
        assertEquals( 0, monster.states[1] );
        assertTrue( Data.lastEncounter <= 1 );
        assertFalse( Data.battlePending );
        assertEquals( 1, Data.mode );

        /* flee: the menu's last item */
        waitFor( () -> GameCanvas.gameState[9] == 2 );
        Thread.sleep( 1200 );
        // A single UP is expected to land on the flee item.
        key( UP );
        key( FIRE );
        waitFor( () -> GameCanvas.stackSize == 0 );
        waitFor( () -> monster.states[1] == 1 );
    }

    @Test
    public void f_cityOpensItsMenuAndLeaveWalksOut() throws Exception
    {
        Sprite city = Data.mapSprites[6];

        // Walking right into the city opens its menu with that city active and 5 items of kind 1.
        hero().setPosition( city.posX - 40, city.posY );
        holdUntil( RIGHT, () -> topType() == 11 );
        assertSame( city, GameCanvas.activeCity );
        assertEquals( 5, GameCanvas.countItems( 1 ) );

        int x = hero().posX;

        // After BACK, the hero is expected to end 16 pixels left of where the menu opened.
        key( BACK );
        waitFor( () -> GameCanvas.stackSize == 0 && hero().posX == x - 16 );
    }

    @Test
    public void g_collisionRules()
    {
        // A second argument of 20 gives 4 and 40 gives 6. At 70, 268 with kind 2, the result goes
        // from 4 to 6 once the hero carries item 1.
        assertEquals( 4, Data.calcEdgeOffset( 40, 20, 0, 6 ) );
        assertEquals( 6, Data.calcEdgeOffset( 40, 40, 0, 6 ) );

        hero().addToBag( 1, -1 );
        assertEquals( 4, Data.calcEdgeOffset( 70, 268, 2, 6 ) );
        hero().addToBag( 1, 1 );
        assertEquals( 6, Data.calcEdgeOffset( 70, 268, 2, 6 ) );
        hero().addToBag( 1, -1 );

        // With y 128, a 12 by 12 box and direction 0, x 170 gives 3, x 234 gives 1 and x 180 gives
        // 0.
        assertEquals( 3, Data.nextDirection( 170, 128, 12, 12, 0 ) );
        assertEquals( 1, Data.nextDirection( 234, 128, 12, 12, 0 ) );
        assertEquals( 0, Data.nextDirection( 180, 128, 12, 12, 0 ) );
    }

    @Test
    public void h_bagEntriesAddMergeAndGo()
    {
        Sprite carrier = new Sprite();

        // A bare Sprite needs a head node with key -1 before addToBag. Entries with the same key
        // merge, so 2 + 3 gives 5, and key 3 comes first even though it was added after 7.
        carrier.bag = ListNode.acquire();
        carrier.bag.key = -1;

        carrier.addToBag( 7, 2 );
        carrier.addToBag( 3, 1 );
        carrier.addToBag( 7, 3 );

        assertEquals( 2, carrier.bagSize() );
        assertEquals( 3, carrier.bag.next.key );
        assertEquals( 5, carrier.bag.findByKey( 7 ).count );

        // Taking the count down to 0 removes the entry and leaves one.
        carrier.addToBag( 7, -5 );
        assertNull( carrier.bag.findByKey( 7 ) );
        assertEquals( 1, carrier.bagSize() );
    }
}
