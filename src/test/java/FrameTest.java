/*
 * Checks the title menu, the app's pause and resume, and exit through the one running MIDlet.
 * Tests run in name order, and c_ must come last since choosing yes ends the MIDlet.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class FrameTest extends GameDriver
{
    @BeforeClass
    public static void boot() throws Exception
    {
        start();
    }

    @Test
    public void a_startShowsTitleAndMenuMoves() throws Exception
    {
        assertEquals( 6, GameCanvas.gameState[16] );
        assertEquals( "New game", GameCanvas.text( 200 ) );

        // Two net steps down open screen 32.
        key( DOWN );
        key( DOWN );
        key( DOWN );
        key( UP );
        key( FIRE );

        waitFor( () -> topType() == 32 );
        key( BACK );
        waitFor( () -> topType() == 41 );
    }

    @Test
    public void b_pauseAndResumeKeepOneLoop() throws Exception
    {
        // Pausing and starting again must leave exactly one thread inside GameCanvas.run, counted
        // from every live thread's stack.
        IMARPG.instance.pauseApp();
        IMARPG.instance.startApp();
        // The wait gives a restarted loop time to appear.
        Thread.sleep( 300 );

        long loops = Thread.getAllStackTraces().values().stream()
            .filter( s -> java.util.Arrays.stream( s ).anyMatch( f -> f.getClassName().equals( "GameCanvas" ) && f.getMethodName().equals( "run" ) ) )
            .count();

        assertEquals( 1, loops );

        key( DOWN );
        key( FIRE );
        waitFor( () -> topType() == 33 );
        key( BACK );
        waitFor( () -> topType() == 41 );
    }

    @Test
    public void c_exitAsksAndYesEndsTheMidlet() throws Exception
    {
        key( DOWN );
        key( DOWN );

        key( FIRE );
        waitFor( () -> topType() == 27 );

        // The first choice returns to the title with the MIDlet still current.
        key( FIRE );
        waitFor( () -> topType() == 41 );
        assertSame( IMARPG.instance, MIDletBridge.getCurrentMIDlet() );

        key( FIRE );
        waitFor( () -> topType() == 27 );
        // RIGHT moves to the other choice, after which the emulator no longer holds this MIDlet as
        // current and the canvas is paused.
        key( RIGHT );
        key( FIRE );
        waitFor( () -> IMARPG.instance != MIDletBridge.getCurrentMIDlet() );
        assertTrue( GameCanvas.paused );
    }
}
