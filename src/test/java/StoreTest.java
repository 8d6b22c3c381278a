/*
 * Drives the game through key presses and checks that options, saved games and high scores are
 * still there after the app is restarted. The tests run in name order on one instance started once
 * in boot, so each test begins on whatever screen the last one left. Shared static state such as
 * GameCanvas.soundOn, the save slots and bestScores carries from one test into the next. The
 * helpers restart and mainMenu wrap the navigation, and waitFor conditions on topType() hold back
 * each key press until the expected screen type is on top.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * NAME_ASCENDING makes the a_ to d_ prefixes set the run order, which the tests depend on.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class StoreTest extends GameDriver
{
    @BeforeClass
    public static void boot() throws Exception
    {
        start();
    }

    /** end the MIDlet's loop and start a new instance of it in the same phone */
    static void restart() throws Exception
    {
        // The running instance is paused before the new one starts, so the new instance's loop
        // does not share the phone with the old one.
        IMARPG.instance.pauseApp();
        new IMARPG().startApp();

        waitFor( () -> topType() == 41 );
        // Waits a fixed time after the type check and before the next key press.
        Thread.sleep( 800 );
    }

    /** move the main menu's cursor down from New game and choose */
    static void mainMenu( int item ) throws Exception
    {
        // An item of 0 picks the first entry, and mainMenu( 2 ) sends DOWN, DOWN, FIRE.
        for( int i=0; i < item; i++ )
            key( DOWN );

        key( FIRE );
    }

    @Test
    public void a_optionsToggleAndOutliveARestart() throws Exception
    {
        mainMenu( 2 );
        waitFor( () -> topType() == 32 );
        // The test expects FIRE on the first row and RIGHT on the second row to leave both sound
        // and vibration off.
        key( FIRE );
        key( DOWN );
        key( RIGHT );
        assertFalse( GameCanvas.soundOn );
        assertFalse( GameCanvas.vibrationOn );
        key( BACK );

        // The flags are read again after a new instance has run startApp.
        restart();
        assertFalse( GameCanvas.soundOn );
        assertFalse( GameCanvas.vibrationOn );
    }

    @Test
    public void b_helpPagesTurn() throws Exception
    {
        mainMenu( 3 );
        waitFor( () -> topType() == 33 );

        // The assertion expects page 3 after four RIGHT presses, so the page index in
        // gameState[33] is expected to go no higher than 3.
        for( int i=0; i < 4; i++ )
            key( RIGHT );

        assertEquals( 3, GameCanvas.gameState[33] );
        key( LEFT );
        assertEquals( 2, GameCanvas.gameState[33] );
        key( BACK );
        waitFor( () -> topType() == 41 );
    }

    @Test
    public void c_saveAndContinueRestoreTheGame() throws Exception
    {
        // The test begins from a fresh instance instead of the screen the previous test left.
        restart();
        newGame( "Mia" );

        Sprite hero = Data.hero;

        // These values differ from a fresh game's, so the checks after Continue can tell a loaded
        // game from a new one.
        hero.setPosition( 100, 200 );
        hero.levelStats[4] = 77;
        hero.addToBag( 4, 2 );
        Data.mapSprites[7].addToBag( 2, -5 );

        /* pause menu: Help, then Save into slot 2 */
        key( BACK );
        waitFor( () -> topType() == 40 );
        // Two UP presses and FIRE open help, then BACK, two more UP presses and FIRE open the slot
        // list, and DOWN picks slot 2.
        key( UP );
        key( UP );
        key( FIRE );
        waitFor( () -> topType() == 33 );
        key( BACK );
        key( UP );
        key( UP );
        key( FIRE );
        waitFor( () -> topType() == 34 );
        key( DOWN );
        key( FIRE );
        waitFor( () -> topType() == 17 );
        assertEquals( "Game saved", GameCanvas.messageText );
        key( FIRE );

        /* Quit, then Continue: slot 1 is empty, slot 2 holds the game */
        key( DOWN );
        // Three DOWN presses move to Quit, and RIGHT with FIRE confirms it. Data.hero is null
        // afterwards.
        key( DOWN );
        key( DOWN );
        key( FIRE );
        waitFor( () -> topType() == 27 );
        key( RIGHT );
        key( FIRE );
        waitFor( () -> topType() == 41 );
        assertNull( Data.hero );
        Thread.sleep( 500 );

        mainMenu( 1 );
        waitFor( () -> topType() == 34 );
        // FIRE picks the empty slot 1, FIRE closes the screen that follows, and DOWN with FIRE
        // loads slot 2.
        key( FIRE );
        waitFor( () -> topType() == 15 );
        key( FIRE );
        key( DOWN );
        key( FIRE );
        waitFor( () -> null != Data.hero && GameCanvas.stackSize == 0 );

        hero = Data.hero;
        assertEquals( 100, hero.posX );
        assertEquals( 200, hero.posY );
        assertEquals( 77, hero.levelStats[4] );
        assertEquals( 2, hero.bag.findByKey( 4 ).count );
        assertNull( Data.mapSprites[7].bag.findByKey( 2 ) );
        // Checks that loading left Actor.poolTop at POOL_SIZE - 1.
        assertEquals( Actor.POOL_SIZE - 1, Actor.poolTop );
    }

    @Test
    public void d_highScoresKeepTheBestFive() throws Exception
    {
        // Scores go in unsorted. The list is expected to come out in descending order, with each
        // node's key equal to its rank.
        for( int score : new int[] { 40, 5, 90, 60, 10 } )
            GameCanvas.addScore( score );

        restart();
        mainMenu( 4 );
        waitFor( () -> topType() == 30 );

        int[] expected = { 90, 60, 40, 10, 5 };
        // bestScores is a head node, so the first entry is its next.
        ListNode node = GameCanvas.bestScores.next;

        for( int rank=0; rank < 5; rank++, node = node.next )
        {
            assertEquals( rank, node.key );
            assertEquals( expected[rank], node.count );
        }

        // A null after five nodes means exactly five entries were kept.
        assertNull( node );
        key( BACK );
        waitFor( () -> topType() == 41 );
    }
}
