import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import static org.junit.Assert.assertTrue;

/**
 * Starts the MIDlet once in MicroEmulator's Headless mode and drives it with the phone's key codes
 */
class GameDriver
{
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int BACK = -7;

    static void start() throws Exception
    {
        // The emulator is launched only once per JVM; later test classes reuse the running canvas.
        // Headless.main blocks, so it runs on its own thread.
        if( null == IMARPG.canvas )
            new Thread( () -> org.microemu.app.Headless.main( new String[] { "--usesystemclassloader", "--rms", "memory", "IMARPG" } ) ).start();

        waitFor( () -> null != IMARPG.canvas && topType() == 41 );
        // The title screen gets time to settle before the first key.
        Thread.sleep( 800 );
    }

    static int topType()
    {
        Actor[] stack = GameCanvas.stack;
        int size = GameCanvas.stackSize;

        // -1 for an empty stack or a null top, so wait conditions stay false instead of throwing.
        return size > 0 && null != stack[size - 1] ? stack[size - 1].type : -1;
    }

    static void waitFor( BooleanSupplier condition ) throws Exception
    {
        // Waits up to 200 × 50 ms, 10 s, then fails the test.
        for( int i=0; i < 200 && !condition.getAsBoolean(); i++ )
            Thread.sleep( 50 );

        assertTrue( condition.getAsBoolean() );
    }

    /** let a new screen and its first child take their first frames, press a key for two frames, then wait for a menu's slide to end */
    static void key( int code ) throws Exception
    {
        // Each key costs about 0.95 s in total.
        Thread.sleep( 450 );
        IMARPG.canvas.keyPressed( code );
        Thread.sleep( 200 );
        IMARPG.canvas.keyReleased( code );
        Thread.sleep( 300 );
    }

    /** hold a key until the condition holds */
    static void holdUntil( int code, BooleanSupplier condition ) throws Exception
    {
        IMARPG.canvas.keyPressed( code );

        try
        {
            waitFor( condition );
        }
        finally
        {
            // The key is released even when the wait fails, so it is not still held in the next
            // test.
            IMARPG.canvas.keyReleased( code );
        }
    }

    /** from the title: New game, a name, then close the greeting and the hint */
    static void newGame( String name ) throws Exception
    {
        key( FIRE );
        waitFor( () -> Display.getDisplay( IMARPG.instance ).getCurrent() instanceof TextBox );

        TextBox box = (TextBox)Display.getDisplay( IMARPG.instance ).getCurrent();

        box.setString( name );
        // Passing the box with a null command submits the name without pressing a soft key.
        IMARPG.canvas.commandAction( null, box );

        waitFor( () -> topType() == 37 );
        key( FIRE );
        waitFor( () -> topType() == 13 );
        key( FIRE );
        waitFor( () -> GameCanvas.stackSize == 0 );
    }
}
