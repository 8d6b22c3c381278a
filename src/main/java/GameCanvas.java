/*
 * Runs the whole game on one MIDP canvas. A loop thread updates a frame about every 66 ms and
 * repaints it. Key presses are gathered between frames and handed to that frame as one bit mask.
 * Open screens are Actor objects on a stack: only the top one updates, and all of them paint from
 * the bottom up over the world. When the stack is empty and a game is running, the world updates
 * instead. The screens share state through static fields, chiefly the gameState slots that hold
 * cursors and phases. Options, high scores and three save slots are each kept as the single record
 * of a RecordStore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * The game frame: the loop, the keys, the screen stack, the world and every screen
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener, GameConstants
{

    ////////////////////////////////////////////////////////////////////////////////
    // keys

    /** keys held down */
    static int held;

    /** keys pressed during the current frame */
    static int keys;

    /**
     * Collects key bits from keyPressed between frames. frame() moves it into keys and clears it
     * under the canvas monitor, so a press that arrives during a frame counts for the next frame,
     * and a press and release inside one frame is still seen once.
     */
    private static int pressedBits;

    ////////////////////////////////////////////////////////////////////////////////
    // frame

    static volatile boolean paused;

    /**
     * Serialises run(): a loop thread started after a pause blocks until the previous loop has
     * left its synchronized block.
     */
    private static final Object loopLock = new Object();
    /**
     * Guards the screen stack and the screens' state. The loop thread holds it while updating a
     * frame and the UI thread holds it while painting, so paint never sees a half-changed stack.
     */
    private static final Object stackLock = new Object();

    /**
     * The Graphics of the paint in progress. Helpers that take no Graphics parameter, such as
     * paintTitle and paintMenu, draw through it, so they may only run inside paint.
     */
    static Graphics graphics;

    /**
     * Filled at load step 1. World tiles are read from its row at y 16, one 16-pixel cell per tile
     * kind.
     */
    static Image sheet;

    /** a sprite of the icon type: frame n is icon cell n */
    static Sprite spriteSheet;

    /**
     * Text lines indexed by the numeric id from text.txt, so ids must lie in 0..999; ids never
     * read stay null and text() turns them into "".
     */
    static String[] texts = new String[1000];

    ////////////////////////////////////////////////////////////////////////////////
    // screens

    static Actor[] stack = new Actor[8];
    /**
     * Count of used stack entries; the top screen is stack[stackSize - 1], and at most eight
     * screens fit.
     */
    static int stackSize;

    /**
     * Shared slots used by the screens. A list's cursor lives at gameState[a.state]. Fixed slots
     * seen here: 0 deploy cell, 1 attacker cursor, 2 deploy list row, 8 battle menu row, 9 battle
     * grid phase, 12 exit choice, 16 load step, 17 shop row, 18 shop counter row, 32 options row,
     * 33 help page, 34 save slot, 36 pause row, 37 name entry state.
     */
    static int[] gameState = new int[40];

    /**
     * Text painted by drawDialog and paintMessageInput. Every open dialog that paints it shows the
     * latest value, so a later openText replaces the text of dialogs still on the stack.
     */
    static String messageText = "";
    /**
     * Fallback text id for message boxes whose code is 0; paintScoreList also uses it as its
     * title.
     */
    static int messageId;

    /**
     * Slide direction stored by beginTransition.
     */
    static int moveDir;
    /**
     * Set to 1 by chooseMainItem for the first main menu item; frame() then pops the top screen
     * and opens screen 42.
     */
    static int done;

    /**
     * Picks the block of menu texts: paintMenu draws ids 200 + menuId * 10 onward.
     */
    private static int menuId;
    /**
     * Main menu row, 0..5.
     */
    private static int menuCursor;
    /**
     * Frames left in the menu slide; input is ignored while it is above zero.
     */
    private static int slide;

    private static TextBox nameBox;
    /**
     * Empty until the name box confirms a name; it is written first into each save.
     */
    private static String heroName = "";

    /** show the first-time hint when the world shows next */
    private static boolean firstHint;

    /** the hero stands against a locked gate and was told so */
    private static boolean gateTold;

    static boolean soundOn = true;
    /**
     * Both flags persist in the "options" store as two bytes, 1 for on.
     */
    static boolean vibrationOn = true;

    /** the save slots screen saves (true) or loads */
    static boolean saveMode;

    /**
     * One summary line per save slot, rebuilt by openSlots each time the slot screen opens.
     */
    private static String[] slotText = new String[3];

    /** the best five scores: key = rank, count = score */
    static ListNode bestScores;

    ////////////////////////////////////////////////////////////////////////////////
    // cities

    static Sprite[] party = new Sprite[4];
    /**
     * Entries used in party; startWorld resets it to 1 with the hero in party[0].
     */
    static int partySize;
    /**
     * The city whose menu is open, set by openCity; the shop, inn and leave code read it.
     */
    static Sprite activeCity;
    /**
     * Head node (key -1) of the open city's facilities; real entries start at facilities.next.
     */
    static ListNode facilities;
    /**
     * List the buy screen paints: the city's own bag for the shop, or a fresh head for the upgrade
     * panel, which releases it again when it closes.
     */
    static ListNode shopList;

    ////////////////////////////////////////////////////////////////////////////////
    // battle

    static int[] deployableCardIds = new int[8];
    /**
     * Entries filled by countCards; capacity is eight card kinds.
     */
    static int deployableCount;

    /** the twelve cells: 0-5 the hero's, 6-11 the enemy's */
    static int[] cellCard = new int[12];
    /**
     * HP of the unit in each cell, 0 when the cell is empty.
     */
    static int[] cellHp = new int[12];
    /**
     * Per hero cell: has it attacked this round. Cleared at each round start by battle grid phase
     * 1.
     */
    static boolean[] attacked = new boolean[6];

    static int[] options = new int[6];
    /**
     * Count filled by collectOptions; options[0..optionCount-1] are the occupied cells of one
     * side.
     */
    static int optionCount;

    /**
     * Starts at 1 in startBattle and grows when the enemy turn ends.
     */
    static int round;
    /**
     * Index into Data.encounters of the running battle; winBattle reads it for the reward.
     */
    static int encounter;
    /**
     * True once a card was placed this round; the deploy menu item then refuses a second one.
     */
    static boolean deployed;
    /**
     * Set by the flee item; battle grid phase 2 then closes the battle with no reward.
     */
    static boolean fled;
    /**
     * Hero cell chosen to attack, read by the targeting screen.
     */
    static int attacker;
    /**
     * Damage of the last hit, for the hit message.
     */
    static int lastDamage;
    /**
     * Position in the hand row, 0..deployableCount - 1.
     */
    static int handCursor;

    ////////////////////////////////////////////////////////////////////////////////

    public GameCanvas()
    {
        // Covers the whole display, so paint owns the full 176 by 220 area it clears.
        setFullScreenMode( true );

        // Both pools must exist before open() acquires the first screen below.
        Actor.initPool();
        ListNode.initPool();

        stackSize = 0;
        // No game runs yet, so frame() and paint() skip the world.
        Data.hero = null;

        // Opens the first screen; updateFillBar later loads resources step by step and opens the
        // title.
        open( 20, 0 );
    }
    ////////////////////////////////////////////////////////////////////////////////

    public void run()
    {
        synchronized( loopLock )    // a resumed loop waits for the paused one to end
        {
            // Cleared before the loop so a new run() keeps going until something sets paused
            // again.
            paused = false;

            // On resume with a game running, screen 40 (the one BACK opens from the world) is put
            // on top unless it is already there, so play does not continue live.
            if( null != Data.hero && ( 0 == stackSize || 40 != top().type ) )
            {
                synchronized( stackLock )
                {
                    open( 40, 0 );
                }
            }

            // paused is volatile, so a pause set by another thread or by the exit dialog ends the
            // loop after the current frame.
            while( !paused )
            {
                long start = System.currentTimeMillis();

                // Updating under stackLock keeps paint from drawing a stack that is changing.
                synchronized( stackLock )
                {
                    frame();
                }

                // serviceRepaints blocks until paint has run, so each updated frame is drawn
                // before the next update starts.
                repaint();
                serviceRepaints();

                // Frame budget of 66 ms: a frame that took 20 ms sleeps 46 ms; one that took
                // longer than 66 ms does not sleep at all.
                long wait = 66 - ( System.currentTimeMillis() - start );

                try
                {
                    if( wait > 0 )
                        Thread.sleep( wait );
                }
                catch( InterruptedException e )
                {
                    // An interrupt ends this loop thread without setting paused.
                    return;
                }
            }
        }
    }
    ////////////////////////////////////////////////////////////////////////////////

    private void frame()
    {
        // Same monitor as keyPressed, so no press is lost between reading pressedBits and clearing
        // it.
        synchronized( this )
        {
            keys = pressedBits;
            pressedBits = 0;
        }

        // Any select press clicks, whatever screen is open.
        if( soundOn && 0 != ( keys & KEY_SELECT ) )
            AlertType.INFO.playSound( Display.getDisplay( IMARPG.instance ) );

        // 1 while any screen is open.
        Data.mode = stackSize > 0 ? 1 : 0;

        if( stackSize > 0 )
        {
            // Only the top screen updates; screens below it stay frozen until it is popped.
            top().update();

            if( 0 != done )
            {
                // Reset first so the pop below happens once.
                done = 0;

                releaseActor();

                // The screen that set done is replaced by screen 42.
                open( 42, 0 );
            }
        }
        else if( null != Data.hero )
        {
            // The world runs only when no screen is open and a game exists.
            updateWorld();
        }
    }
    ////////////////////////////////////////////////////////////////////////////////

    public void paint( Graphics g )
    {
        // Same lock as the update, so the stack is stable while it is drawn.
        synchronized( stackLock )
        {
            // Published for helpers that draw through the static graphics field.
            graphics = g;

            g.setFont( smallFont );
            // Clears the whole 176 by 220 display black before anything is drawn.
            g.setClip( 0, 0, 176, 220 );
            g.setColor( 0 );
            g.fillRect( 0, 0, 176, 220 );

            // The world goes underneath the screens.
            if( null != Data.hero )
                drawWorld( g );

            // Bottom to top, so the top screen is drawn last and covers the others.
            for( int i=0; i < stackSize; i++ )
                stack[i].paint( g );
        }
    }
    ////////////////////////////////////////////////////////////////////////////////

    protected void keyPressed( int keyCode )
    {
        // Mapped outside the lock; only the mask update needs it.
        int bit = keyBit( keyCode );

        synchronized( this )
        {
            held |= bit;
            // Bits stay set in pressedBits until frame() takes them, so a press shorter than a
            // frame still counts.
            pressedBits |= bit;
        }
    }

    protected void keyReleased( int keyCode )
    {
        // Clears only the held bit; a press already recorded in pressedBits still reaches the next
        // frame.
        held &= ~keyBit( keyCode );
    }

    private int keyBit( int keyCode )
    {
        // Digits get bits 6..15: KEY_NUM0 gives 1 << 6, KEY_NUM9 gives 1 << 15.
        if( keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 )
            return 1 << ( 6 + keyCode - KEY_NUM0 );

        switch( keyCode )
        {
            case KEY_STAR:
                return 1 << 16;

            case KEY_POUND:
                return 1 << 17;

            // Raw code -6 is matched before game actions are asked for.
            case -6:
                return 1 << 18;

            case -7:
                // Raw code -7 maps to the back mask.
                return KEY_BACK;

            default:
                break;
        }

        try
        {
            // Direction and fire game actions map to bits 1..5; the MIDP call throws
            // IllegalArgumentException for a code that is not a valid key, which is swallowed
            // below.
            switch( getGameAction( keyCode ) )
            {
                case UP:
                    return 1 << 1;

                case DOWN:
                    return 1 << 2;

                case LEFT:
                    return 1 << 3;

                case RIGHT:
                    return 1 << 4;

                case FIRE:
                    return 1 << 5;

                default:
                    break;
            }
        }
        catch( IllegalArgumentException e )
        {
        }

        // Keys with no mapping give 0 and so change nothing.
        return 0;
    }

    /**
     * Was one of the keys in the mask pressed this frame
     */
    static boolean pressed( int mask )
    {
        // True only in the frame that took the press, not while the key stays held.
        return 0 != ( keys & mask );
    }

    /**
     * The name box's OK: keep a name that is not empty and go back to the game
     */
    public void commandAction( Command command, Displayable displayable )
    {
        // Surrounding blanks are dropped before the length test.
        String name = nameBox.getString().trim();

        // An empty name leaves the box open and the state at 1.
        if( name.length() == 0 )
            return;

        heroName = name;
        // State 2 tells updateNameEntry on the loop thread to start the game.
        gameState[37] = 2;

        // Gives the display back to the canvas.
        Display.getDisplay( IMARPG.instance ).setCurrent( this );
    }
    ////////////////////////////////////////////////////////////////////////////////
    // screen stack

    static Actor top()
    {
        // Valid only while stackSize is above zero.
        return stack[stackSize - 1];
    }

    /**
     * Open a top-level screen
     */
    static Actor open( int type, int code )
    {
        // Comes from the pool, so every field that matters is set here before use.
        Actor a = Actor.acquire();

        // Slot 39 of gameState is the screen's default cursor slot.
        a.state = 39;
        a.code = code;
        a.phase = 0;
        a.active = true;
        a.visible = true;

        // setType runs after the common fields are set.
        a.setType( type );

        a.hasHandler = true;

        // Written without a bound check; nesting past eight screens does not fit.
        stack[stackSize] = a;
        stackSize++;

        return a;
    }

    /**
     * Open a top-level screen that shows a text
     */
    static void openText( int type, String text )
    {
        // Opened first; the text goes into the shared messageText.
        open( type, 0 );

        messageText = text;
    }

    /**
     * Pop the top screen and release it to the pool
     */
    static void releaseActor()
    {
        // Pops first, then clears the entry so the stack holds no stale reference.
        stackSize--;

        Actor a = stack[stackSize];

        stack[stackSize] = null;

        // The screen goes back to the pool and must not be used again by the caller.
        a.release();
    }

    /**
     * Run a child of the given parent: the parent waits until it is done
     */
    static Actor runChild( Actor parent, int index )
    {
        // The parent marks this child as active; the parent's own update logic waits for it to
        // finish.
        Actor child = parent.children[index];

        parent.setActiveChild( index );

        child.show();
        // Every run starts the child at phase 0, even when it ran before.
        child.phase = 0;

        // List children (type 12) restart with cursor, scroll window and current item at the top.
        if( 12 == child.type )
        {
            gameState[child.state] = 0;

            child.topIndex = 0;
            child.currentItem = child.firstItem;
        }

        return child;
    }

    /**
     * Run a timer child for the given frames
     */
    private static void runTimer( Actor parent, int index, int frames )
    {
        // The timer child counts this many frames down in updateWaitTimer.
        runChild( parent, index ).delay = frames;

        // Hidden after runChild shows it, so a timer only waits and draws nothing.
        parent.children[index].visible = false;
    }

    /**
     * Show a message child with a text id
     */
    private static void runMessage( Actor parent, int index, int id )
    {
        // paintMessageBox shows code as a text id when it is not 0.
        runChild( parent, index ).code = id;
    }

    static String text( int id )
    {
        // Missing ids give "" so drawing code needs no null checks.
        return null == texts[id] ? "" : texts[id];
    }
    ////////////////////////////////////////////////////////////////////////////////
    // loading

    static void updateFillBar( Actor a )
    {
        // A failing step is printed and skipped, so loading always moves on to the next step.
        try
        {
            loadStep( gameState[16] );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        // One step per frame; paintFillBar reads the same counter.
        gameState[16]++;

        // After itemCount steps the loader hides and the title opens.
        if( gameState[16] >= a.itemCount )
        {
            a.hide();

            openTitle();
        }
    }

    private static void loadStep( int step ) throws Exception
    {
        switch( step )
        {
            case 0:
                // Texts load first, so later screens can look them up.
                readTexts();
                break;

            case 1:
                sheet = Image.createImage( "/sprites.png" );
                break;

            case 2:
                buildSpriteTables();
                break;

            case 3:
                // Icon type 5 sprite; it needs the sprite tables from step 2.
                spriteSheet = new Sprite( 0, 5, -1, sheet, true );
                break;

            case 4:
                // Both heads carry key -1 and are never shown; real entries follow them.
                facilities = ListNode.acquire();
                facilities.key = -1;
                bestScores = ListNode.acquire();
                bestScores.key = -1;
                break;

            case 5:
                // Must run after step 4, since loadScores fills the bestScores list created there.
                loadOptions();
                loadScores();
                break;

            default:
                break;
        }
    }

    private static void readTexts() throws Exception
    {
        // Each line holds "id=text".
        InputStream in = GameCanvas.class.getResourceAsStream( "/text.txt" );
        InputStreamReader reader = new InputStreamReader( in, "UTF-8" );
        StringBuffer line = new StringBuffer();
        int c;

        do
        {
            c = reader.read();

            // A line ends at a newline or at the end of the stream, so a last line with no newline
            // is still read.
            if( c == '\n' || c == -1 )
            {
                String s = line.toString();
                // Lines without '=' or starting with '=' are skipped; a non-numeric id throws,
                // which updateFillBar catches, and the remaining lines are lost.
                int eq = s.indexOf( '=' );

                if( eq > 0 )
                    texts[Integer.parseInt( s.substring( 0, eq ) )] = s.substring( eq + 1 );

                line.setLength( 0 );
            }
            else if( c != '\r' )
            {
                // The UTF-8 reader yields UTF-16 units, so the cast keeps each one.
                line.append( (char)c );
            }
        }
        while( c != -1 );

        reader.close();
    }

    /**
     * One sheet cell per sprite type, one part per frame; anims 4-11 have two frames, the rest one
     */
    private static void buildSpriteTables()
    {
        // One table entry per sprite type, six in Data.collisionBoxes.
        int types = Data.collisionBoxes.length;
        // The part and frame arrays below are shared by every type.
        byte[] parts = { 0, 0, 0, 0, 0, -1, 0, 0 };
        short[] partStart = { 0, 4, 8 };
        byte[] ids = new byte[31];
        byte[] times = new byte[31];
        byte[] offsets = new byte[62];
        short[] anims = new short[24];
        int n = 0;

        // 23 animations: numbers 4..11 get two frames, the rest one, so 15 + 16 = 31 frame
        // entries, which fills ids and times exactly.
        for( int anim=0; anim < 23; anim++ )
        {
            anims[anim] = (short)n;

            for( int f=0; f < ( anim >= 4 && anim <= 11 ? 2 : 1 ); f++ )
            {
                // The frame id is the frame's index within its animation, 0 or 1.
                ids[n] = (byte)f;
                // Each frame lasts 3 ticks.
                times[n] = 3;
                n++;
            }
        }

        // End marker, so the last animation's length can be taken from anims[23] - anims[22].
        anims[23] = (short)n;

        Sprite.frameRegions = new byte[types][];
        Sprite.partOffsets = new byte[types][];
        Sprite.partStart = new short[types][];
        Sprite.frameIds = new byte[types][];
        Sprite.animStart = new short[types][];
        Sprite.frameTimes = new byte[types][];
        Sprite.frameOffsets = new byte[types][];

        for( int t=0; t < types; t++ )
        {
            // Type t takes the 16 by 16 cell at x 0, y t * 16 of the sheet.
            Sprite.frameRegions[t] = new byte[] { 0, (byte)( t * 16 ), 16, 16 };
            Sprite.partOffsets[t] = parts;
            Sprite.partStart[t] = partStart;
            Sprite.frameIds[t] = ids;
            Sprite.animStart[t] = anims;
            Sprite.frameTimes[t] = times;
            Sprite.frameOffsets[t] = offsets;
        }

        /* the icon type: one region per icon cell of the third row */
        byte[] icons = new byte[64];

        // Sixteen icon regions of 16 by 16, four bytes each, all at x 32.
        for( int i=0; i < 16; i++ )
        {
            icons[i * 4] = 32;
            icons[i * 4 + 1] = (byte)( i * 16 );
            icons[i * 4 + 2] = 16;
            icons[i * 4 + 3] = 16;
        }

        // Replaces the regions of the last type, the icon type, so frame n of spriteSheet draws
        // icon n.
        Sprite.frameRegions[types - 1] = icons;
    }
    ////////////////////////////////////////////////////////////////////////////////
    // title and main menu

    static void openTitle()
    {
        // The title screen is the base; the main menu runs as its child.
        Actor title = open( 41, 0 );

        Actor menu = Actor.acquire();

        // The menu keeps its cursor in gameState[39].
        menu.state = 39;
        menu.code = 0;
        menu.setType( 39 );

        title.addChild( menu );

        menu.show();

        // Clears leftovers of an earlier menu pass, so no stale choice fires.
        done = 0;
        Actor.pendingAction = -1;
    }

    static void paintTitle()
    {
        Graphics g = graphics;

        g.setColor( 0x102040 );
        g.fillRect( 0, 0, 176, 220 );
        g.setColor( 0xf0d060 );
        // Centred 30 pixels from the top of the 176-pixel-wide screen.
        g.drawString( "IMARPG", 88, 30, Graphics.TOP | Graphics.HCENTER );
    }

    /**
     * Stores the menu and cursor and starts a slide of the given frames in a direction.
     */
    static void beginTransition( int code, int cursor, int frames, int direction )
    {
        menuId = code;
        menuCursor = cursor;
        slide = frames;
        moveDir = direction;
    }

    static void updateMenu( int direction )
    {
        // While a slide runs, keys are ignored and only the counter moves.
        if( slide > 0 )
        {
            slide--;

            // A pending select is carried out only when its slide has ended.
            if( 0 == slide && 1 == Actor.pendingAction )
            {
                Actor menu = top().children[0];

                menu.handlePending();

                Actor.pendingAction = -1;

                // The chosen row comes from the menu's own cursor slot.
                chooseMainItem( gameState[menu.state] );
            }

            return;
        }

        // Rows wrap: (0 + 5) % 6 moves up from 0 to 5.
        if( pressed( KEY_UP ) )
            beginTransition( menuId, ( menuCursor + 5 ) % 6, 5, -1 );
        else if( pressed( KEY_DOWN ) )
            beginTransition( menuId, ( menuCursor + 1 ) % 6, 5, 1 );
        else if( pressed( KEY_SELECT ) )
        {
            // Select does not act at once; it starts a slide and is handled when the slide ends.
            Actor.pendingAction = 1;
            Actor.pendingValue = menuCursor;

            beginTransition( menuId, menuCursor, 5, 1 );
        }
    }

    private static void chooseMainItem( int item )
    {
        switch( item )
        {
            case 0:
                // frame() sees done, pops the title and opens screen 42.
                done = 1;
                break;

            case 1:
                openSlots( false );
                break;

            case 2:
                open( 32, 0 );
                break;

            case 3:
                open( 33, 0 );
                break;

            case 4:
                open( 30, 0 );
                break;

            default:
                // Row 5 and any larger value fall here.
                open( 27, 0 );
                break;
        }
    }

    static void paintMenu( int direction )
    {
        // The slide offsets the column by 35 pixels per remaining frame: slide 3 with direction 1
        // gives -105, with a negative direction +105.
        int shift = slide * 35 * ( direction < 0 ? 1 : -1 );

        drawMenu( graphics, 200 + menuId * 10, 6, menuCursor, 40 + shift, 70 );
    }

    /**
     * Draw a column of menu items from consecutive text ids, the cursor's item highlighted
     */
    private static void drawMenu( Graphics g, int firstId, int count, int cursor, int x, int y )
    {
        for( int i=0; i < count; i++ )
        {
            // Rows are fontHeight + 4 apart.
            drawItem( g, text( firstId + i ), x, y + i * ( fontHeight + 4 ), i == cursor );
        }
    }

    private static void drawItem( Graphics g, String s, int x, int y, boolean selected )
    {
        if( selected )
        {
            g.setColor( 0x3060c0 );
            // The highlight bar starts 4 pixels left of the text and is 104 wide.
            g.fillRect( x - 4, y - 1, 104, fontHeight + 2 );
        }

        g.setColor( 0xffffff );
        g.drawString( s, x, y, Graphics.TOP | Graphics.LEFT );
    }

    /**
     * Draw a filled box with a border
     */
    private static void drawBox( Graphics g, int x, int y, int w, int h, int color )
    {
        g.setColor( color );
        g.fillRect( x, y, w, h );
        g.setColor( 0xffffff );
        // drawRect covers w by h pixels when given w - 1 and h - 1, so the border stays inside the
        // filled box.
        g.drawRect( x, y, w - 1, h - 1 );
    }

    /**
     * Draw text whose lines are split by '|' or newlines
     */
    private static void drawLines( Graphics g, String s, int x, int y )
    {
        int line = 0;
        int start = 0;

        g.setColor( 0xffffff );

        // i runs one past the end so the last line is drawn: "A|B" gives two lines, and a trailing
        // '|' gives an empty third one.
        for( int i=0; i <= s.length(); i++ )
        {
            if( i == s.length() || s.charAt( i ) == '|' || s.charAt( i ) == '\n' )
            {
                g.drawString( s.substring( start, i ), x, y + line * fontHeight, Graphics.TOP | Graphics.LEFT );

                line++;
                start = i + 1;
            }
        }
    }

    private static void drawDialog( Graphics g, Actor a, int color )
    {
        drawBox( g, a.rect[0], a.rect[1], a.rect[2], a.rect[3], color );
        // The text is inset 5 pixels from the box corner.
        drawLines( g, messageText, a.rect[0] + 5, a.rect[1] + 5 );
    }
    ////////////////////////////////////////////////////////////////////////////////
    // messages, dialogs and timers

    static void updateMessageBox( Actor a )
    {
        // Either select or back closes the box.
        if( pressed( KEY_SELECT | KEY_BACK ) )
            a.hide();
    }

    static void paintMessageBox( Graphics g, Actor a )
    {
        drawBox( g, 8, dialogTop, 160, dialogHeight, 0x602020 );
        // The child's own code wins; 0 falls back to the shared messageId.
        drawLines( g, text( 0 != a.code ? a.code : messageId ), 13, dialogTop + 5 );
    }

    static void paintMessageInput( Graphics g )
    {
        drawBox( g, 8, 20, 160, dialogHeight, 0x204060 );
        drawLines( g, messageText, 13, 25 );
    }

    static void updateDialog( Actor a )
    {
        updateMessageBox( a );
    }

    static void paintHelpDialog( Graphics g, Actor a )
    {
        drawDialog( g, a, 0x206020 );
    }

    static void paintPanelDialog( Graphics g, Actor a )
    {
        drawDialog( g, a, 0x203060 );
    }

    static void paintAlertDialog( Graphics g, Actor a )
    {
        drawDialog( g, a, 0x802020 );
    }

    static void paintSmallDialog( Graphics g, Actor a )
    {
        drawDialog( g, a, 0x404040 );
    }

    static void paintMenuDialog( Graphics g, Actor a )
    {
        drawDialog( g, a, 0x206060 );
    }

    static void paintHudDialog( Graphics g, Actor a )
    {
        drawDialog( g, a, 0x806020 );
    }

    static void updateWaitTimer( Actor a )
    {
        // A delay that starts at 0 or below hides the timer on its first update.
        a.delay--;

        if( a.delay <= 0 )
            a.hide();
    }

    static void paintWaitTimer( Graphics g )
    {
        g.setColor( 0xffffff );
        g.fillTriangle( 164, 4, 172, 4, 168, 10 );
        g.fillTriangle( 164, 16, 172, 16, 168, 10 );
    }

    static void paintFillBar( Graphics g )
    {
        g.setColor( 0xffffff );
        g.drawRect( 28, 104, 120, 12 );
        // The bar grows by one sixth per load step: at step 3 it is 60 of 120 pixels.
        g.fillRect( 28, 104, 120 * gameState[16] / 6, 12 );
    }
    ////////////////////////////////////////////////////////////////////////////////
    // pause menu and quit

    static void updatePauseMenu( Actor a )
    {
        // Eight rows that wrap; (cursor + 7) % 8 is one row up.
        int cursor = gameState[36];

        if( pressed( KEY_UP ) )
            gameState[36] = ( cursor + 7 ) % 8;
        else if( pressed( KEY_DOWN ) )
            gameState[36] = ( cursor + 1 ) % 8;
        else if( pressed( KEY_BACK ) )
            a.hide();
        else if( pressed( KEY_SELECT ) )
        {
            switch( cursor )
            {
                case 0:
                    // Row 0 resumes the game by closing the menu.
                    a.hide();
                    break;

                case 1:
                    open( 8, 0 );
                    break;

                case 2:
                    // The card list is rebuilt before screen 6 opens so it shows the current bag.
                    countCards();
                    open( 6, 0 );
                    break;

                case 3:
                    // The status text is built once, when the screen opens.
                    openText( 14, statusText( Data.hero ) );
                    break;

                case 4:
                    openSlots( true );
                    break;

                case 5:
                    open( 32, 0 );
                    break;

                case 6:
                    open( 33, 0 );
                    break;

                default:
                    // Row 7 and any larger value fall here.
                    open( 27, 0 );
                    break;
            }
        }
    }

    static void paintPauseMenu()
    {
        drawBox( graphics, 20, 30, 136, 8 * ( fontHeight + 4 ) + 12, 0x202040 );
        drawMenu( graphics, 210, 8, gameState[36], 36, 36 );
    }

    static void updateExitDialog( Actor a )
    {
        // Any direction key flips the choice between 0 and 1.
        if( pressed( KEY_UP | KEY_DOWN | KEY_LEFT | KEY_RIGHT ) )
            gameState[12] = 1 - gameState[12];
        else if( pressed( KEY_BACK ) || ( pressed( KEY_SELECT ) && 0 == gameState[12] ) )
            a.hide();
        else if( pressed( KEY_SELECT ) )
        {
            if( null != Data.hero )
            {
                // With a game running, choice 1 ends it and goes back to the title.
                endGame();

                openTitle();
            }
            else
            {
                // Without a game, the loop stops before the app is destroyed.
                paused = true;

                IMARPG.instance.destroyApp( true );
            }

            // Actor.stopFlag is set here as in the other handlers that tear down the screen flow:
            // updateNameEntry, loseBattle and the load path.
            Actor.stopFlag = true;
        }
    }

    static void paintExitDialog( Graphics g, Actor a )
    {
        drawBox( g, 33, 80, 110, 60, 0x402020 );
        drawLines( g, text( 254 ), 48, 86 );
        // Text 253 goes with choice 0 and 252 with choice 1.
        drawItem( g, text( 253 ), 48, 86 + fontHeight + 6, 0 == gameState[12] );
        drawItem( g, text( 252 ), 48, 86 + 2 * fontHeight + 10, 1 == gameState[12] );
    }

    /**
     * End the running game: its score goes into the high scores and the stack is emptied
     */
    static void endGame()
    {
        // levelStats[6] is the score; winBattle adds each battle's gold to it.
        addScore( Data.hero.levelStats[6] );

        // Cleared before the pops, so no world update or draw follows.
        Data.hero = null;

        while( stackSize > 0 )
            releaseActor();
    }
    ////////////////////////////////////////////////////////////////////////////////
    // new game and the world

    static void updateNameEntry()
    {
        // gameState[37]: 0 shows the box, 1 waits for commandAction, 2 starts the game.
        if( 0 == gameState[37] )
        {
            // The name holds at most 8 characters and starts from the last name entered.
            nameBox = new TextBox( text( 420 ), heroName, 8, TextField.ANY );
            nameBox.addCommand( new Command( "OK", Command.OK, 1 ) );
            nameBox.setCommandListener( IMARPG.canvas );

            Display.getDisplay( IMARPG.instance ).setCurrent( nameBox );

            // From here the loop keeps running while the text box owns the display.
            gameState[37] = 1;
        }
        else if( 2 == gameState[37] )
        {
            // The name screen is popped before startWorld builds the world.
            releaseActor();

            startWorld();

            Sprite hero = Data.hero;

            // New hero stats: level 1, HP 30 of 30, 50 gold, score 0, attack 5, defence 2.
            hero.levelStats = new int[] { 1, 0, 30, 30, 50, 0, 0, 5, 2, 3, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            // Starting bag: two of goods item 2 (heals 20) and the cards 15 and 19.
            hero.addToBag( 2, 2 );
            hero.addToBag( 15, 2 );
            hero.addToBag( 19, 1 );

            // updateWorld shows the first hint once the greeting screen has closed.
            firstHint = true;

            // The greeting is text 412 followed by the entered name.
            openText( 37, text( 412 ) + heroName );

            Actor.stopFlag = true;
        }
    }

    /**
     * Place every sprite of the map and start the world with the hero alone in the party
     */
    static void startWorld()
    {
        // One sprite per placement row, in the same order, so mapSprites[0] is the hero.
        Sprite[] sprites = new Sprite[Data.placements.length];

        /* the last game's bags and stocks go back to the pool */
        for( int i=0; null != Data.mapSprites && i < Data.mapSprites.length; i++ )
        {
            // Old bags and sprite resources go back before the new sprites replace them.
            clearList( Data.mapSprites[i].bag );

            Data.mapSprites[i].releaseResources();
        }

        for( int i=0; i < sprites.length; i++ )
        {
            int[] p = Data.placements[i];
            // The fourth placement value (0 when absent) goes to the constructor; the world code
            // later reads levelId for the same city facility bits and townsperson text ids.
            Sprite s = new Sprite( p.length > 3 ? p[3] : 0, p[0], 2, sheet, true );

            // Tile coordinates become pixels, 16 per tile.
            s.setPosition( p[1] * 16, p[2] * 16 );
            // Home and target start at the placement, so a sprite stands still until steered.
            s.homeX = s.posX;
            s.homeY = s.posY;
            s.targetX = s.posX;
            s.targetY = s.posY;

            // Copies x, y, width and height, skipping the solid flag at index 0 of each box row.
            for( int k=0; k < 4; k++ )
                s.localBounds[k] = Data.collisionBoxes[p[0]][k + 1];

            s.resetStates();

            // Every sprite gets a bag head, including townspeople and monsters.
            s.bag = ListNode.acquire();
            s.bag.key = -1;

            if( 1 == p[0] )
            {
                // Townspeople get a speech bubble sprite of type 4.
                s.bubble = new Sprite( 0, 4, 0, sheet, true );
                s.startPatrol( p[4], p[5] );
            }
            else if( 2 == p[0] )
            {
                // Monsters start in state 4 with states[8] holding their respawn frames.
                s.states[0] = 4;
                s.states[6] = 1;
                s.states[8] = (short)p[3];

                // Encounter and weight pairs are stored as patrol points.
                for( int k=4; k < p.length; k += 2 )
                    s.addPatrolPoint( p[k], p[k + 1] );
            }
            else if( 3 == p[0] )
            {
                // City stock: each item and quantity pair goes into the city's bag.
                for( int k=4; k < p.length; k += 2 )
                    s.addToBag( p[k], p[k + 1] );
            }

            sprites[i] = s;
        }

        Data.mapSprites = sprites;
        Data.hero = sprites[0];
        // Only the hero gets an effects array, one slot per effect id 0..43.
        Data.hero.effects = new int[44];
        Data.battlePending = false;

        // The hero is always party[0]; the party size resets to 1.
        party[0] = sprites[0];
        partySize = 1;
        gateTold = false;
    }

    private static void updateWorld()
    {
        Sprite hero = Data.hero;
        int oldX = hero.posX;
        int oldY = hero.posY;

        // The hint shows once, before any input is read.
        if( firstHint )
        {
            firstHint = false;

            openText( 13, text( 411 ) );
            return;
        }

        if( pressed( KEY_BACK ) )
        {
            // Back opens screen 40 over the world.
            open( 40, 0 );
            return;
        }

        // Input drives the hero only in state 0; leaveCity sets another state for a scripted walk.
        if( 0 == hero.states[0] )
            hero.handleInput();

        // Every sprite ticks, the hero too; a monster that touches the hero sets
        // Data.battlePending here.
        for( int i=0; i < Data.mapSprites.length; i++ )
            Data.mapSprites[i].tick();

        // Moving resets gateTold, so the gate message can show again at the next stop.
        if( hero.posX != oldX || hero.posY != oldY )
            gateTold = false;
        else if( 0 == hero.states[0] && !gateTold && lockedGateAhead( hero ) )
        {
            gateTold = true;

            openText( 16, text( 410 ) );
            return;
        }

        // Checked after the ticks so a touch in this frame starts the battle now.
        if( Data.battlePending )
        {
            Data.battlePending = false;

            startBattle( Data.lastEncounter );
            return;
        }

        // Cities and townspeople react only to a hero with input control.
        if( 0 != hero.states[0] )
            return;

        // The probe box is 2 pixels larger on each side: the 12 by 12 box at offset 2 becomes 16
        // by 16 from the sprite's corner.
        int x = hero.posX + hero.localBounds[0] - 2;
        int y = hero.posY + hero.localBounds[1] - 2;
        int w = hero.localBounds[2] + 4;
        int h = hero.localBounds[3] + 4;

        for( int i=1; i < Data.mapSprites.length; i++ )
        {
            Sprite s = Data.mapSprites[i];

            // Absent sprites and sprites the probe does not touch are skipped.
            if( 1 != s.states[1] || !s.collidesWith( x, y, w, h ) )
                continue;

            // Touching a city opens its menu at once.
            if( 3 == s.typeId )
            {
                openCity( s );
                return;
            }

            // A townsperson speaks only while a direction key is held and states[10] is 0; it
            // turns toward the hero and states[10] is set to 20 so it does not speak again until
            // that is back at 0.
            if( 1 == s.typeId && 0 == s.states[10] && Data.isAnyKeyHeld( KEY_UP | KEY_DOWN | KEY_LEFT | KEY_RIGHT ) )
            {
                s.steerTo( hero.posX, hero.posY, 0 );
                s.states[10] = 20;

                openText( 16, text( s.levelId ) );
                return;
            }
        }
    }

    /**
     * Is the hero held against a gate it has no key for
     */
    private static boolean lockedGateAhead( Sprite hero )
    {
        // One probe point per direction just outside the 16-pixel cell: up (8, -2), right (17, 8),
        // down (8, 17), left (-2, 8).
        int[] probe = { 8, -2, 17, 8, 8, 17, -2, 8 };
        // The low two bits of animState pick the probe.
        int dir = hero.animState & 3;
        int x = hero.posX + probe[dir * 2];
        int y = hero.posY + probe[dir * 2 + 1];

        // No message unless a direction key is held; points off the map are not gates.
        if( !Data.isAnyKeyHeld( KEY_UP | KEY_DOWN | KEY_LEFT | KEY_RIGHT ) || Data.isOutOfBounds( x, y ) )
            return false;

        // Item 0 is the key for gates.
        return 'G' == Data.map[y >> 4].charAt( x >> 4 ) && !hero.hasItem( 0 );
    }

    private static void drawWorld( Graphics g )
    {
        Sprite hero = Data.hero;
        // The camera centres the hero and is clamped to 0..208 across: a hero at x 200 gives 200 +
        // 8 - 88 = 120.
        int cameraX = Math.max( 0, Math.min( 24 * 16 - 176, hero.posX + 8 - 88 ) );
        // Its lower limit leaves room for the status row at the bottom.
        int cameraY = Math.max( 0, Math.min( 24 * 16 - 220 + fontHeight, hero.posY + 8 - 110 ) );

        // Only tiles inside the view are drawn, stopping at the map's 24th row and column.
        for( int ty = cameraY >> 4; ty <= ( cameraY + 220 ) >> 4 && ty < 24; ty++ )
        {
            for( int tx = cameraX >> 4; tx <= ( cameraX + 176 ) >> 4 && tx < 24; tx++ )
            {
                // '.' gives kind 0, '#' kind 1 and 'G' kind 2, each a 16-pixel cell of sheet row
                // 1.
                int kind = "#G".indexOf( Data.map[ty].charAt( tx ) ) + 1;

                g.drawRegion( sheet, kind * 16, 16, 16, 16, 0, tx * 16 - cameraX, ty * 16 - cameraY, Graphics.TOP | Graphics.LEFT );
            }
        }

        // Drawn from last to first, so the hero at index 0 ends up on top.
        for( int i=Data.mapSprites.length - 1; i >= 0; i-- )
        {
            Sprite s = Data.mapSprites[i];

            // Only present sprites are drawn.
            if( 1 == s.states[1] )
            {
                s.drawAt( g, cameraX, cameraY );
                s.drawBubble( g, cameraX, cameraY );
            }
        }

        g.setColor( 0 );
        // The status row is blanked so map tiles do not show through the text.
        g.fillRect( 0, statusY, 176, fontHeight );
        g.setColor( 0xffffff );
        g.drawString( "HP " + hero.levelStats[2] + "/" + hero.levelStats[3] + "  Gold " + hero.levelStats[4], 2, statusY, Graphics.TOP | Graphics.LEFT );
    }

    static String statusText( Sprite s )
    {
        int[] stats = s.levelStats;

        // The name comes from heroName whoever s is; '|' breaks the text into two lines for
        // drawLines.
        return heroName + "  Lv " + stats[0] + "  HP " + stats[2] + "/" + stats[3] + "|ATK " + stats[7] + "  DEF " + stats[8] + "  Gold " + stats[4];
    }
    ////////////////////////////////////////////////////////////////////////////////
    // lists

    static void updateScrollList( Actor a )
    {
        // The list's cursor lives at gameState[a.state].
        int cursor = gameState[a.state];

        // listKeys[0] moves down a row, [1] up, and pageKeys jump a whole page.
        if( pressed( a.listKeys[0] ) )
            cursor++;
        else if( pressed( a.listKeys[1] ) )
            cursor--;
        else if( null != a.pageKeys && pressed( a.pageKeys[0] ) )
            cursor += a.pageSize;
        else if( null != a.pageKeys && pressed( a.pageKeys[1] ) )
            cursor -= a.pageSize;
        else if( pressed( a.listKeys[2] ) || pressed( KEY_BACK ) )
        {
            // Back gives -1, a confirm gives the row; the parent reads selectedIndex once the list
            // is deactivated.
            a.selectedIndex = (byte)( pressed( KEY_BACK ) ? -1 : cursor );
            a.deactivate();
            return;
        }

        // An empty list pins the cursor to 0; a wrapping list of 5 turns -1 into 4; other lists
        // stop at the ends.
        if( a.itemCount <= 0 )
            cursor = 0;
        else if( a.wraps )
            cursor = ( cursor + a.itemCount ) % a.itemCount;
        else
            cursor = Math.max( 0, Math.min( a.itemCount - 1, cursor ) );

        gameState[a.state] = cursor;

        // The window follows the cursor: page 4 with top 2 and cursor 6 gives top 3.
        if( cursor < a.topIndex )
            a.topIndex = cursor;
        else if( a.pageSize > 0 && cursor >= a.topIndex + a.pageSize )
            a.topIndex = cursor - a.pageSize + 1;

        // currentItem counts from firstItem, so it is null for a list with no items.
        a.currentItem = null == a.firstItem ? null : a.firstItem.nodeAt( cursor );
    }

    /**
     * Number of nodes of a kind after the head of facilities
     */
    static int countItems( int kind )
    {
        int n = 0;

        // The head itself is never counted.
        for( ListNode node = facilities.next; null != node; node = node.next )
        {
            if( node.kind == kind )
                n++;
        }

        return n;
    }

    /**
     * Add a value to a count, kept below 10 to the power of limit
     */
    static int addCapped( int count, int limit, int value )
    {
        // limit 2 gives most 100, so the count stops at 99: 95 + 10 gives 99.
        int most = 1;

        for( int i=0; i < limit; i++ )
            most *= 10;

        return Math.min( most - 1, count + value );
    }

    /**
     * Release the nodes after a head
     */
    private static void clearList( ListNode head )
    {
        // Unlinks and releases each node after the head; the head itself stays.
        while( null != head.next )
        {
            ListNode node = head.next;

            node.unlink();
            node.release();
        }
    }
    ////////////////////////////////////////////////////////////////////////////////
    // cities

    static void openCity( Sprite city )
    {
        activeCity = city;

        // The previous city's entries go back to the pool first.
        clearList( facilities );

        ListNode last = facilities;

        // Each of the five facility bits adds an entry with key 220 + bit: levelId 25 (bits 0, 3
        // and 4) gives 220, 223 and 224.
        for( int i=0; i < 5; i++ )
        {
            if( 0 != ( city.levelId & ( 1 << i ) ) )
            {
                ListNode node = ListNode.acquire();

                node.kind = 1;
                node.key = 220 + i;

                // Appending after the last node keeps the entries in bit order.
                last.linkAfter( node );
                last = node;
            }
        }

        open( 11, 0 );
    }

    static void updateCityMenu( Actor a )
    {
        Sprite hero = Data.hero;

        // Phases: 0 runs the facility list, 1 acts on its choice, 2 handles the party list of the
        // inn, 3 charges for the inn.
        switch( a.phase )
        {
            case 0:
                runChild( a, 0 );
                a.phase = 1;
                break;

            case 1:
                // Back on the facility list leaves the city.
                if( a.children[0].selectedIndex < 0 )
                {
                    leaveCity( a );
                    break;
                }

                // Reset first, so closing any facility brings the list back.
                a.phase = 0;

                switch( a.children[0].currentItem.key )
                {
                    case 220:
                        // The shop sells straight from the city's stock.
                        shopList = activeCity.bag;
                        open( 24, 0 );
                        break;

                    case 221:
                        // The upgrade panel gets a fresh head, which it releases when it closes.
                        shopList = ListNode.acquire();
                        shopList.key = -1;
                        open( 29, 0 );
                        break;

                    case 222:
                        open( 28, 0 );
                        break;

                    case 223:
                        // The inn first asks which party member to heal.
                        runChild( a, 1 );
                        a.phase = 2;
                        break;

                    default:
                        // Key 224 and anything else leave the city.
                        leaveCity( a );
                        break;
                }
                break;

            case 2:
                if( a.children[1].selectedIndex < 0 )
                {
                    a.phase = 0;
                    break;
                }

                // The member's status opens over the menu; phase 3 runs when that screen closes.
                openText( 14, statusText( party[a.children[1].selectedIndex] ) );
                a.phase = 3;
                break;

            case 3:
                Sprite member = party[a.children[1].selectedIndex];

                // A stay costs 10 gold; with less, message 801 shows and nothing changes.
                if( hero.levelStats[4] < 10 )
                    runMessage( a, 2, 801 );
                else
                {
                    hero.levelStats[4] -= 10;
                    // The member's HP is set to its maximum.
                    member.levelStats[2] = member.levelStats[3];

                    runChild( a, 4 );
                    // Set after runChild so the child shows this text.
                    messageText = text( 413 );
                }

                a.phase = 0;
                break;

            default:
                break;
        }
    }

    /**
     * Close the city menu and walk the hero one tile away from the city
     */
    private static void leaveCity( Actor a )
    {
        Sprite hero = Data.hero;
        // The hero leaves on the side it stands on; -1, where both axes are equal, becomes 2,
        // down.
        int dir = Data.directionTo( activeCity.posX, activeCity.posY, hero.posX, hero.posY );

        a.hide();

        // The old path is dropped before the single waypoint is added.
        hero.waypointCount = 0;
        hero.waypointIndex = 0;
        hero.pathDone = false;
        // One tile, 16 pixels, away from the city, so the hero no longer touches it.
        hero.addWaypoint( (byte)( dir < 0 ? 2 : dir ), (short)16 );
        // State 1 takes input away until the walk ends.
        hero.states[0] = 1;
    }

    static void paintCityMenu( Graphics g, Actor a )
    {
        Actor list = a.children[0];
        int y = 40;

        g.setColor( 0x203020 );
        g.fillRect( 0, 0, 176, 220 );

        for( ListNode node = facilities.next; null != node; node = node.next )
        {
            // The highlight shows only while the facility list is the running child.
            drawItem( g, text( node.key ), 30, y, list.active && node == list.currentItem );
            y += fontHeight + 4;
        }

        if( a.children[1].active )
        {
            for( int i=0; i < partySize; i++ )
                drawItem( g, heroName, 30, 150 + i * ( fontHeight + 4 ), i == gameState[a.children[1].state] );
        }
    }

    static void updateShopCounter( Actor a )
    {
        // Three rows, 0 buy, 1 sell, 2 leave; (row + 2) % 3 moves up.
        if( pressed( KEY_UP ) )
            gameState[18] = ( gameState[18] + 2 ) % 3;
        else if( pressed( KEY_DOWN ) )
            gameState[18] = ( gameState[18] + 1 ) % 3;
        else if( pressed( KEY_BACK ) || ( pressed( KEY_SELECT ) && 2 == gameState[18] ) )
            a.hide();
        else if( pressed( KEY_SELECT ) )
        {
            // The shared shop row resets before the buy or sell child runs.
            gameState[17] = 0;
            // The child index equals the row, so row 0 runs child 0 and row 1 child 1.
            runChild( a, gameState[18] ).topIndex = 0;
        }
    }

    static void paintShopCounter( Graphics g )
    {
        g.setColor( 0x302010 );
        g.fillRect( 0, 0, 176, 220 );

        drawItem( g, text( 225 ), 30, 40, 0 == gameState[18] );
        drawItem( g, text( 226 ), 30, 40 + fontHeight + 4, 1 == gameState[18] );
        drawItem( g, text( 224 ), 30, 40 + 2 * ( fontHeight + 4 ), 2 == gameState[18] );
    }

    static void updateShopBuy( Actor a )
    {
        trade( a, activeCity, Data.hero, true );
    }

    static void updateShopSell( Actor a )
    {
        trade( a, Data.hero, activeCity, false );
    }

    /**
     * Buy from the city's stock or sell from the hero's bag: pick an item, then a quantity
     */
    private static void trade( Actor a, Sprite from, Sprite to, boolean buying )
    {
        // count excludes the bag head.
        int count = from.bagSize();
        // The shared row is clamped into 0..count-1 in case the bag shrank.
        int cursor = Math.min( gameState[17], Math.max( 0, count - 1 ) );
        // nodeAt(cursor + 1) skips the head, so row 0 is the first real node.
        ListNode node = from.bag.nodeAt( cursor + 1 );
        Actor quantity = a.children[0];
        // Gold is index 4 of the hero's stats.
        int[] gold = Data.hero.levelStats;

        a.itemCount = count;
        gameState[17] = cursor;

        switch( a.phase )
        {
            case 0:
                // Selling with an empty bag shows message 802; phase 2 then closes the screen when
                // it is done.
                if( 0 == count && !buying )
                {
                    runMessage( a, 1, 802 );
                    a.phase = 2;
                }
                else if( pressed( KEY_BACK ) )
                    a.hide();
                else if( pressed( KEY_DOWN ) )
                    gameState[17] = Math.min( count - 1, cursor + 1 );
                else if( pressed( KEY_UP ) )
                    gameState[17] = Math.max( 0, cursor - 1 );
                else if( pressed( KEY_SELECT ) && count > 0 )
                {
                    // The quantity list offers at most the whole stack and never more than 99.
                    runChild( a, 0 ).itemCount = Math.min( 99, node.count );
                    a.phase = 1;
                }

                // A window of four rows follows the cursor.
                if( gameState[17] < a.topIndex )
                    a.topIndex = gameState[17];
                else if( gameState[17] >= a.topIndex + 4 )
                    a.topIndex = gameState[17] - 3;
                break;

            case 1:
                // Reset first, so every outcome below returns to item choice.
                a.phase = 0;

                if( quantity.selectedIndex < 0 )
                    break;

                // Quantity row 0 means one item.
                int n = quantity.selectedIndex + 1;
                int price = Data.itemTable[node.key][1] * n;

                // Selling turns the price into a negative half price: 2 of item 3 at 25 gives -25,
                // and gold -= -25 adds 25; 15 sells for 7, since integer division truncates toward
                // zero.
                if( !buying )
                    price = -price / 2;

                // A negative price always passes, so selling needs no gold.
                if( gold[4] < price )
                {
                    runMessage( a, 1, 801 );
                    break;
                }

                gold[4] -= price;

                // Buying moves n items from city to hero, selling from hero to city.
                to.addToBag( node.key, n );
                from.addToBag( node.key, -n );

                // Buying shows a 5-frame wait.
                if( buying )
                    runTimer( a, 2, 5 );
                break;

            default:
                a.hide();
                break;
        }
    }

    static void paintShopBuy( Graphics g, Actor a )
    {
        paintStock( g, a, shopList, true );
    }

    static void paintShopSell( Graphics g, Actor a )
    {
        paintStock( g, a, Data.hero.bag, false );
    }

    private static void paintStock( Graphics g, Actor a, ListNode head, boolean buying )
    {
        int y = 30;
        // Minus one for the head node.
        int count = head.size() - 1;

        g.setColor( 0x302010 );
        g.fillRect( 0, 0, 176, 220 );
        g.setColor( 0xffffff );
        g.drawString( text( buying ? 225 : 226 ) + "   Gold " + Data.hero.levelStats[4], 8, 8, Graphics.TOP | Graphics.LEFT );

        for( int i=a.topIndex; i < a.topIndex + 4 && i < count; i++ )
        {
            ListNode node = head.nodeAt( i + 1 );
            int price = Data.itemTable[node.key][1];

            // Sale prices show halved and rounded down, as trade pays them.
            drawItem( g, text( 100 + node.key ) + " x" + node.count + "  " + ( buying ? price : price / 2 ) + "G", 12, y, i == gameState[17] );
            y += fontHeight + 4;
        }

        if( a.children[0].active )
            drawLines( g, "Quantity: " + ( gameState[29] + 1 ), 12, 130 );
    }

    static void updateMarket( Actor a )
    {
        Actor list = a.children[0];

        if( 0 == a.phase && list.selectedIndex >= 0 && list.itemCount > 0 )
        {
            // nodeAt counts from firstItem, the first real node, so no head is skipped here.
            int key = a.firstItem.nodeAt( list.selectedIndex ).key;
            int[] item = Data.itemTable[key];

            messageText = text( 100 + key ) + ": ATK " + item[2] + " HP " + item[3] + " " + item[1] + "G";

            // The details stay for 30 frames before the list runs again.
            runTimer( a, 1, 30 );
            a.phase = 1;
        }
        else if( 1 == a.phase )
        {
            // Cleared before the list runs again.
            messageText = "";

            runChild( a, 0 );
            a.phase = 0;
        }
        else
            a.hide();
    }

    static void paintMarket( Graphics g, Actor a, int x, int y )
    {
        Actor list = a.children[0];

        g.setColor( 0x102030 );
        g.fillRect( x, y, 176, 220 );

        // Two items per page, each two text lines high.
        for( int i=list.topIndex; i < list.topIndex + 2 && i < list.itemCount; i++ )
        {
            ListNode node = a.firstItem.nodeAt( i );

            drawItem( g, text( 100 + node.key ), x + 12, y + 30 + ( i - list.topIndex ) * 2 * fontHeight, i == gameState[list.state] );
            drawLines( g, "x" + node.count + "  " + Data.itemTable[node.key][1] + "G", x + 20, y + 30 + ( i - list.topIndex ) * 2 * fontHeight + fontHeight );
        }

        drawLines( g, messageText, x + 8, y + 120 );
    }

    static void updateUpgradePanel( Actor a )
    {
        int[] stats = Data.hero.levelStats;

        switch( a.phase )
        {
            // Phases: 0 runs the upgrade list, 1 reads it and asks the quantity, 2 charges for it.
            case 0:
                runChild( a, 0 );
                a.phase = 1;
                break;

            case 1:
                if( a.children[0].selectedIndex < 0 )
                {
                    // Leaving frees the list head created in updateCityMenu.
                    clearList( shopList );
                    shopList.release();

                    a.hide();
                    break;
                }

                runChild( a, 1 );
                a.phase = 2;
                break;

            case 2:
                a.phase = 0;

                if( a.children[1].selectedIndex < 0 )
                    break;

                // Quantity row 0 means one upgrade.
                int n = a.children[1].selectedIndex + 1;
                int[] item = Data.itemTable[a.children[0].currentItem.key];

                if( stats[4] < n * item[1] )
                    runMessage( a, 2, 801 );
                else
                {
                    stats[4] -= n * item[1];
                    // item[6] is the stat index and item[7] the step: two of item 5 cost 40 gold
                    // and add 10 to stat 3, the maximum HP.
                    stats[item[6]] += n * item[7];

                    // A 5-frame wait marks a purchase.
                    runTimer( a, 3, 5 );
                }
                break;

            default:
                break;
        }
    }

    static void paintUpgradePanel( Graphics g, Actor a )
    {
        Actor list = a.children[0];
        int y = 30;

        g.setColor( 0x201030 );
        g.fillRect( 0, 0, 176, 220 );
        g.setColor( 0xffffff );
        g.drawString( text( 221 ) + "   Gold " + Data.hero.levelStats[4], 8, 8, Graphics.TOP | Graphics.LEFT );

        for( int i=list.topIndex; i < list.topIndex + 4 && i < list.itemCount; i++ )
        {
            ListNode node = shopList.nodeAt( i + 1 );

            drawItem( g, text( 100 + node.key ) + "  " + Data.itemTable[node.key][1] + "G", 12, y, i == gameState[list.state] );
            y += fontHeight + 4;
        }

        if( a.children[1].active )
            drawLines( g, "Quantity: " + ( gameState[a.children[1].state] + 1 ), 12, 130 );
    }
    ////////////////////////////////////////////////////////////////////////////////
    // battle

    static void startBattle( int encounterId )
    {
        // Enemy cards fill cells 6 onward in encounter order.
        int[] enemies = Data.encounters[encounterId];

        encounter = encounterId;

        for( int i=0; i < 12; i++ )
        {
            cellCard[i] = i >= 6 && i - 6 < enemies.length ? enemies[i - 6] : -1;
            // Each unit starts with the HP of its card: encounter 2 fills cells 6, 7 and 8 with
            // 12, 8 and 10 HP; unused cells get -1 and 0.
            cellHp[i] = cellCard[i] < 0 ? 0 : Data.itemTable[cellCard[i]][3];
        }

        /* the monster that started it goes home until it respawns */
        for( int i=1; i < Data.mapSprites.length; i++ )
        {
            Sprite s = Data.mapSprites[i];

            // A monster in state 4 that is not present gets reset to its home point.
            if( 4 == s.states[0] && 0 == s.states[1] )
            {
                s.setPosition( s.homeX, s.homeY );
                s.targetX = s.homeX;
                s.targetY = s.homeY;
            }
        }

        // Each battle starts at round 1 with no flight.
        round = 1;
        fled = false;

        Actor grid = open( 9, 0 );

        // Only the first child starts visible; the others show when runChild starts them.
        addBattleChild( grid, 23, 39 ).visible = true;
        // The second child keeps its cursor in gameState[8].
        addBattleChild( grid, 10, 8 );
        addBattleChild( grid, 3, 39 );
        addBattleChild( grid, 31, 39 );

        Data.mode = 1;
    }

    private static Actor addBattleChild( Actor parent, int type, int slot )
    {
        // Children start inactive and hidden until runChild starts them.
        Actor child = Actor.acquire();

        child.state = slot;
        child.setType( type );

        parent.addChild( child );

        child.active = false;
        child.visible = false;

        return child;
    }

    /**
     * Number of units on one side of the field
     */
    static int countUnits( boolean own )
    {
        // Fills options as a side effect.
        collectOptions( own );

        return optionCount;
    }

    static void collectOptions( boolean own )
    {
        optionCount = 0;

        for( int i=0; i < 6; i++ )
        {
            // The hero's cells are 0..5, the enemy's 6..11.
            if( cellCard[own ? i : i + 6] >= 0 )
            {
                options[optionCount] = own ? i : i + 6;
                optionCount++;
            }
        }
    }

    static void countCards()
    {
        deployableCount = 0;

        for( ListNode node = Data.hero.bag.next; null != node; node = node.next )
        {
            // Only cards (kind 2) with a positive count are deployable, in bag order.
            if( 2 == Data.itemTable[node.key][0] && node.count > 0 )
            {
                deployableCardIds[deployableCount] = node.key;
                deployableCount++;
            }
        }
    }

    static void updateBattleGrid( Actor a )
    {
        Sprite hero = Data.hero;

        // gameState[9] is the battle phase: 0 intro, 1 round start, 2 outcome check, 3 enemy turn,
        // 4 round end, 5 after the reward message.
        switch( gameState[9] )
        {
            case 0:
                // The intro waits 15 frames.
                runTimer( a, 0, 15 );
                gameState[9] = 1;
                break;

            case 1:
                deployed = false;

                for( int i=0; i < 6; i++ )
                    attacked[i] = false;

                runChild( a, 2 );
                gameState[9] = 2;
                break;

            case 2:
                // Checked in this order: a win beats a loss, which beats a flight.
                if( 0 == countUnits( false ) )
                {
                    winBattle( a );
                }
                else if( hero.levelStats[2] <= 0 )
                {
                    loseBattle();
                }
                else if( fled )
                {
                    a.hide();
                }
                else
                {
                    runChild( a, 3 );
                    gameState[9] = 3;
                }
                break;

            case 3:
                // The enemy turn timer attacks first after 5 frames.
                runChild( a, 4 ).delay = 5;
                gameState[9] = 4;
                break;

            case 4:
                // A defeated hero goes back to the check so loseBattle runs; otherwise the next
                // round starts.
                gameState[9] = hero.levelStats[2] <= 0 ? 2 : 1;
                break;

            default:
                a.hide();

                // After the reward message the battle closes and screen 8 opens.
                open( 8, 0 );
                break;
        }
    }

    private static void winBattle( Actor a )
    {
        Sprite hero = Data.hero;
        int[] enemies = Data.encounters[encounter];
        int gold = 0;

        // The reward is the summed price of the enemy cards: encounter 1 pays 15 + 20 = 35.
        for( int i=0; i < enemies.length; i++ )
            gold += Data.itemTable[enemies[i]][1];

        // The same amount raises gold, stat 1 and the score.
        hero.levelStats[4] += gold;
        hero.levelStats[1] += gold;
        hero.levelStats[6] += gold;

        // The first enemy card also goes into the bag.
        hero.addToBag( enemies[0], 1 );

        openText( 18, text( 417 ) + gold + text( 422 ) );

        // Phase 5 runs once the message closes.
        gameState[9] = 5;
    }

    private static void loseBattle()
    {
        // The game ends, the title opens, and screen 30 goes on top of it.
        endGame();

        openTitle();
        open( 30, 0 );

        Actor.stopFlag = true;
    }

    static void paintBattleGrid( Graphics g, Actor a )
    {
        g.setColor( 0x201010 );
        g.fillRect( 0, 0, 176, 220 );

        for( int i=0; i < 12; i++ )
        {
            // Three columns, 36 pixels apart.
            int x = cellX( i );
            int y = cellY( i );

            g.setColor( 0x606060 );
            g.drawRect( x, y, 31, 31 );

            if( cellCard[i] >= 0 )
            {
                // item[8] is the card's icon cell, drawn from the icon sprite.
                spriteSheet.drawFrame( g, Data.itemTable[cellCard[i]][8], x + 8, y + 2, 0 );

                g.setColor( 0xffffff );
                g.drawString( "" + cellHp[i], x + 16, y + 18, Graphics.TOP | Graphics.HCENTER );
            }
        }

        g.setColor( 0xffffff );
        // The label of text 419 shows only during the intro phase.
        g.drawString( ( gameState[9] < 1 ? text( 419 ) + "  " : "" ) + "Round " + round + "  HP " + Data.hero.levelStats[2], 4, 2, Graphics.TOP | Graphics.LEFT );
    }

    private static int cellX( int cell )
    {
        // Columns start at x 36, 72 and 108.
        return 36 + ( cell % 3 ) * 36;
    }

    /**
     * The enemy's front row (6-8) and the hero's front row (0-2) face each other in the middle
     */
    private static int cellY( int cell )
    {
        // Rows from the top: enemy back row 9-11 at y 16, enemy front 6-8 at 52, hero front 0-2 at
        // 92, hero back 3-5 at 128.
        int[] rows = { 92, 128, 52, 16 };

        return rows[cell / 3];
    }

    private static void drawCursor( Graphics g, int cell )
    {
        g.setColor( 0xffff00 );
        g.drawRect( cellX( cell ) - 1, cellY( cell ) - 1, 33, 33 );
    }

    static void updateBattleMenu( Actor a )
    {
        // Five rows, 0 deploy, 1 attack, 2 a child screen, 3 end turn, 4 flee.
        int cursor = gameState[8];

        if( 0 == a.phase )
        {
            // The first update only runs child 0; the menu takes input after that.
            runChild( a, 0 );
            a.phase = 1;
            return;
        }

        // The menu closes when all enemies are gone or the hero has fallen.
        if( 0 == countUnits( false ) || Data.hero.levelStats[2] <= 0 )
        {
            a.hide();
            return;
        }

        if( pressed( KEY_UP ) )
            gameState[8] = ( cursor + 4 ) % 5;
        else if( pressed( KEY_DOWN ) )
            gameState[8] = ( cursor + 1 ) % 5;
        else if( pressed( KEY_SELECT ) )
        {
            switch( cursor )
            {
                case 0:
                    countCards();

                    // One card per round; message 237 refuses a second, 238 shows when there are
                    // no cards.
                    if( deployed )
                        runMessage( a, 1, 237 );
                    else if( 0 == deployableCount )
                        runMessage( a, 1, 238 );
                    else
                    {
                        handCursor = 0;
                        // The hand starts at its first card.
                        open( 21, 0 );
                    }
                    break;

                case 1:
                    // Message 239 shows when no unit can still attack this round.
                    if( readyUnit() < 0 )
                        runMessage( a, 1, 239 );
                    else
                    {
                        open( 5, 0 );
                        // Set after the screen opens, with the cursor on the first unit ready to
                        // attack.
                        gameState[1] = readyUnit();
                    }
                    break;

                case 2:
                    runChild( a, 3 );
                    break;

                case 3:
                    // Closing the menu lets the grid start the enemy turn.
                    a.hide();
                    break;

                default:
                    // The grid sees fled in phase 2 and closes the battle.
                    fled = true;
                    a.hide();
                    break;
            }
        }
    }

    /**
     * The first of the hero's units that has not attacked this turn, or -1
     */
    private static int readyUnit()
    {
        // Scans the hero's cells 0..5 in order.
        for( int i=0; i < 6; i++ )
        {
            if( cellCard[i] >= 0 && !attacked[i] )
                return i;
        }

        return -1;
    }

    static void paintBattleMenu( Graphics g, Actor a )
    {
        if( a.active )
        {
            // The menu box shows only while the menu is the running screen.
            drawBox( g, 100, 166, 76, 54, 0x202040 );

            for( int i=0; i < 5; i++ )
                drawItem( g, text( 230 + i ), 104, 168 + i * 10, i == gameState[8] );
        }
    }

    static void updateTurnBegin( Actor a )
    {
        if( 0 == a.phase )
        {
            // Ten frames, with child 0 showing the label.
            runTimer( a, 1, 10 );

            // Type 3 shows text 236, any other type 235.
            a.children[0].code = 3 == a.type ? 236 : 235;
            a.children[0].visible = true;
            a.phase = 1;
        }
        else
        {
            a.children[0].visible = false;
            a.hide();
        }
    }

    static void paintTurnBegin( Graphics g )
    {
        drawBox( g, 8, dialogTop - fontHeight - 6, 160, fontHeight + 6, 0x602020 );
        drawLines( g, "Round " + round, 13, dialogTop - fontHeight - 3 );
    }

    static void updateHandRow( Actor a )
    {
        // The hand closes on back, or once a card is placed.
        if( deployed || pressed( KEY_BACK ) )
            a.hide();
        else if( pressed( KEY_LEFT ) )
            handCursor = Math.max( 0, handCursor - 1 );
        else if( pressed( KEY_RIGHT ) )
            handCursor = Math.min( deployableCount - 1, handCursor + 1 );
        else if( pressed( KEY_SELECT ) )
            open( 1, deployableCardIds[handCursor] );
    }

    static void paintHandRow( Graphics g, Actor a )
    {
        // Recounted on every paint, so counts match the bag after a deploy.
        countCards();

        for( int i=0; i < deployableCount; i++ )
        {
            int x = 4 + i * 20;

            spriteSheet.drawFrame( g, Data.itemTable[deployableCardIds[i]][8], x, 168, 0 );

            g.setColor( 0xffffff );
            // The card's current count from the bag.
            g.drawString( "" + Data.hero.bag.findByKey( deployableCardIds[i] ).count, x + 8, 186, Graphics.TOP | Graphics.HCENTER );

            // The cursor frame shows only while the hand row is the top screen.
            if( 21 == top().type && i == handCursor )
                g.drawRect( x - 1, 167, 17, 17 );
        }
    }

    static void updateDeployPhase( Actor a )
    {
        int cell = gameState[0];

        if( pressed( KEY_BACK ) )
            a.hide();
        else if( !moveCell( 0 ) && pressed( KEY_SELECT ) && cellCard[cell] < 0 )
        {
            // Only an empty hero cell takes a card; it starts with the card's full HP.
            cellCard[cell] = a.code;
            cellHp[cell] = Data.itemTable[a.code][3];

            // The placed card leaves the bag.
            Data.hero.addToBag( a.code, -1 );

            deployed = true;

            a.hide();
        }
    }

    /**
     * Move a cursor over the hero's six cells: LEFT/RIGHT along the row, UP/DOWN to the other row
     *
     * @param slot the gameState index of the cursor
     * @return true when a move key was pressed
     */
    private static boolean moveCell( int slot )
    {
        int cell = gameState[slot];

        if( pressed( KEY_LEFT ) )
            gameState[slot] = Math.max( 0, cell - 1 );
        else if( pressed( KEY_RIGHT ) )
            gameState[slot] = Math.min( 5, cell + 1 );
        else if( pressed( KEY_UP ) || pressed( KEY_DOWN ) )
            gameState[slot] = ( cell + 3 ) % 6;
        else
            return false;

        return true;
    }

    static void paintDeployPhase( Graphics g )
    {
        drawCursor( g, gameState[0] );
    }

    static void updateSelection( Actor a )
    {
        int cell = gameState[1];

        // The screen closes when back is pressed or no unit is still ready.
        if( pressed( KEY_BACK ) || readyUnit() < 0 )
            a.hide();
        else if( !moveCell( 1 ) && pressed( KEY_SELECT ) && cellCard[cell] >= 0 && !attacked[cell] )
        {
            attacker = cell;

            open( 7, 0 );
        }
    }

    static void paintSelection( Graphics g )
    {
        drawCursor( g, gameState[1] );
    }

    static void updateTargeting( Actor a )
    {
        switch( a.phase )
        {
            // Phases: 0 target list, 1 check the target and ask the strike kind, 2 ask to confirm,
            // 3 strike, 4 a short wait, then close.
            case 0:
                runChild( a, 0 );
                a.phase = 1;
                break;

            case 1:
                int choice = a.children[0].selectedIndex;

                // Back from the target list closes targeting.
                if( choice < 0 )
                {
                    a.hide();
                    break;
                }

                a.targetIndex = targetCell( choice );

                // An empty enemy cell runs the target list again.
                if( cellCard[a.targetIndex] < 0 )
                {
                    runChild( a, 0 );
                    break;
                }

                // Two kinds of strike, texts 250 and 251; row 1 is the power strike.
                runChild( a, 1 ).itemCount = 2;
                a.phase = 2;
                break;

            case 2:
                if( a.children[1].selectedIndex < 0 )
                {
                    a.phase = 0;
                    break;
                }

                runChild( a, 3 );
                a.phase = 3;
                break;

            case 3:
                // Row 0 of the yes/no child confirms; anything else goes back to the target list.
                if( 0 != a.children[3].selectedIndex )
                {
                    a.phase = 0;
                    break;
                }

                strike( attacker, a.targetIndex, 1 == a.children[1].selectedIndex );

                runChild( a, 4 );
                // Set after runChild so the message child shows it.
                messageText = "Hit for " + lastDamage;
                a.phase = 4;
                break;

            case 4:
                // An 8-frame wait before the screens close.
                runTimer( a, 2, 8 );
                a.phase = 5;
                break;

            default:
                a.hide();
                top().hide();
                break;
        }
    }

    /**
     * The enemy cell under the target cursor: UP/DOWN step the row, LEFT/RIGHT the column
     */
    private static int targetCell( int choice )
    {
        // Even choices take the front row 6-8, odd the back row 9-11: 0 gives 6, 1 gives 9, 2
        // gives 7, 5 gives 11.
        return 6 + ( choice % 2 ) * 3 + choice / 2;
    }

    /**
     * The hero's unit in one cell hits the unit in another; a power strike doubles the damage
     * and costs the attacker half its HP
     */
    static void strike( int from, int to, boolean power )
    {
        // The card's attack plus hero effect 14, which effect 26 feeds with +50 in
        // Data.effectTable.
        int damage = Data.itemTable[cellCard[from]][2] + Data.hero.effects[14];

        if( power )
        {
            damage *= 2;
            // The attacker keeps its HP minus half rounded down: 11 HP becomes 6.
            cellHp[from] -= cellHp[from] / 2;
        }

        // Marked before the hit so the unit cannot attack twice this round.
        attacked[from] = true;

        hit( to, damage );
    }

    /**
     * Damage the unit in a cell; at 0 HP the cell empties
     */
    private static void hit( int cell, int damage )
    {
        lastDamage = damage;

        // Damage can drive HP below 0; it is clamped below.
        cellHp[cell] -= damage;

        if( cellHp[cell] <= 0 )
        {
            cellHp[cell] = 0;
            // An emptied cell is treated like a never-filled one by every -1 check.
            cellCard[cell] = -1;
        }

        if( vibrationOn )
            Display.getDisplay( IMARPG.instance ).vibrate( 100 );
    }

    static void paintTargeting( Graphics g, Actor a )
    {
        Actor target = a.children[0];

        drawCursor( g, attacker );

        if( target.active )
        {
            // The target cursor comes from the target list's own slot.
            int choice = gameState[target.state];

            drawCursor( g, targetCell( choice ) );
        }
        else if( a.children[1].active || a.children[3].active )
        {
            // The same box serves the yes/no child (texts 252 and 253, slot 5) and the strike-kind
            // child (texts 250 and 251).
            boolean yesNo = a.children[3].active;

            drawBox( g, 40, 80, 96, 2 * fontHeight + 12, 0x202040 );

            for( int i=0; i < 2; i++ )
                drawItem( g, text( ( yesNo ? 252 : 250 ) + i ), 48, 86 + i * ( fontHeight + 2 ), i == gameState[yesNo ? 5 : a.children[1].state] );
        }
    }

    /**
     * Every few frames one enemy unit attacks; then the round ends
     */
    static void updateTurnTimer( Actor a )
    {
        Sprite hero = Data.hero;

        // One step every 5 frames.
        a.delay--;

        if( a.delay > 0 )
            return;

        a.delay = 5;

        // Empty enemy cells are skipped, so each attack uses one step.
        while( a.phase < 6 && cellCard[6 + a.phase] < 0 )
            a.phase++;

        if( a.phase < 6 )
        {
            // Cells 6..11 attack in order, one per step.
            enemyAttack( 6 + a.phase );

            a.phase++;
            return;
        }

        // Effect rounds run down once per round, after all enemy attacks.
        hero.decayEffects();

        // Effect 10 heals the hero each round, capped at maximum HP.
        hero.levelStats[2] = Math.min( hero.levelStats[3], hero.levelStats[2] + hero.effects[10] );

        round++;

        a.hide();
    }

    /**
     * An enemy unit attacks the hero's unit in its column, front row first, else the hero
     */
    static void enemyAttack( int cell )
    {
        // Column 0..2; front row units are cells 6..8 and back row units 9..11 share the same
        // columns.
        int column = ( cell - 6 ) % 3;
        int damage = Data.itemTable[cellCard[cell]][2];
        int[] stats = Data.hero.levelStats;

        // The hero's front unit in that column is hit first, then the back unit.
        if( cellCard[column] >= 0 )
            hit( column, damage );
        else if( cellCard[column + 3] >= 0 )
            hit( column + 3, damage );
        else
        {
            // With both cells empty the hero takes the damage, reduced by effect 16 and not below
            // 0.
            lastDamage = Math.max( 0, damage - Data.hero.effects[16] );

            // Hero HP stops at 0.
            stats[2] = Math.max( 0, stats[2] - lastDamage );
        }
    }

    static void paintTurnTimer( Graphics g )
    {
        g.setColor( 0xff8080 );
        g.drawString( text( 236 ), 88, 84, Graphics.TOP | Graphics.HCENTER );
    }

    static void updateBag( Actor a )
    {
        Actor list = a.children[0];
        Sprite hero = Data.hero;

        if( pressed( KEY_BACK ) )
        {
            a.hide();
            return;
        }

        // Select acts only on a current item.
        if( pressed( KEY_SELECT ) && null != list.currentItem )
        {
            int[] item = Data.itemTable[list.currentItem.key];

            // Only goods (kind 1) can be used here; keys, cards and upgrades do nothing.
            if( 1 != item[0] )
                return;

            if( item[4] > 0 )
            {
                // item[4] is the effect id and item[5] its rounds; the effect table turns it into
                // derived effects.
                hero.effects[item[4]] = item[5];
                hero.applyEffects();
            }

            // item[3] heals, capped at maximum: goods 2 adds 20 HP.
            hero.levelStats[2] = Math.min( hero.levelStats[3], hero.levelStats[2] + item[3] );

            // One is used up.
            hero.addToBag( list.currentItem.key, -1 );

            // The list is refreshed after the removal and its cursor clamped to the new length.
            list.itemCount = hero.bagSize();
            list.firstItem = hero.bag.next;
            gameState[list.state] = Math.min( gameState[list.state], Math.max( 0, list.itemCount - 1 ) );
        }

        // Ordinary list input is handled in the same frame.
        updateScrollList( list );
    }

    static void paintBag( Graphics g, Actor a, int x, int y )
    {
        Actor list = a.children[0];
        // Pages of eight: cursor 9 shows items 8 to 15.
        int first = gameState[list.state] / 8 * 8;

        g.setColor( 0x102020 );
        g.fillRect( x, y, 176, 220 );
        g.setColor( 0xffffff );
        g.drawString( text( 211 ) + "   HP " + Data.hero.levelStats[2] + "/" + Data.hero.levelStats[3], x + 8, y + 4, Graphics.TOP | Graphics.LEFT );

        for( int i=first; i < first + 8 && i < list.itemCount; i++ )
        {
            ListNode node = list.firstItem.nodeAt( i );
            // Two columns 84 pixels apart, rows 24 pixels apart.
            int cx = x + 8 + ( i % 2 ) * 84;
            int cy = y + 24 + ( i - first ) / 2 * 24;

            list.image.drawFrame( g, Data.itemTable[node.key][8], cx, cy, 0 );

            g.setColor( 0xffffff );
            g.drawString( text( 100 + node.key ) + " " + node.count, cx + 18, cy + 2, Graphics.TOP | Graphics.LEFT );

            if( i == gameState[list.state] )
                g.drawRect( cx - 1, cy - 1, 82, 18 );
        }
    }

    static void updateDeployList( Actor a )
    {
        if( pressed( KEY_BACK ) )
            a.hide();
        else if( pressed( KEY_DOWN ) )
            gameState[2] = Math.min( a.bufferSize - 1, gameState[2] + 1 );
        else if( pressed( KEY_UP ) )
            gameState[2] = Math.max( 0, gameState[2] - 1 );
    }

    static void paintDeployList( Graphics g, Actor a )
    {
        // Pages of six rows.
        int first = gameState[2] / 6 * 6;

        g.setColor( 0x102020 );
        g.fillRect( 0, 0, 176, 220 );

        for( int i=first; i < first + 6 && i < a.bufferSize; i++ )
        {
            int card = a.buffer[i];
            int[] item = Data.itemTable[card];

            drawItem( g, text( 100 + card ) + " x" + Data.hero.bag.findByKey( card ).count + "  ATK " + item[2] + " HP " + item[3], 8, 12 + ( i - first ) * ( fontHeight + 6 ), i == gameState[2] );
        }
    }
    ////////////////////////////////////////////////////////////////////////////////
    // options, help, save slots, high scores

    static void updateOptions( Actor a )
    {
        // Two rows, 0 sound, 1 vibration.
        if( pressed( KEY_UP | KEY_DOWN ) )
            gameState[32] = 1 - gameState[32];
        else if( pressed( KEY_LEFT | KEY_RIGHT | KEY_SELECT ) )
        {
            if( 0 == gameState[32] )
                soundOn = !soundOn;
            else
                vibrationOn = !vibrationOn;
        }
        else if( pressed( KEY_BACK ) )
        {
            // The flags are saved only when the screen is left with back.
            writeStore( "options", new byte[] { (byte)( soundOn ? 1 : 0 ), (byte)( vibrationOn ? 1 : 0 ) } );

            a.hide();
        }
    }

    static void paintOptions( Graphics g )
    {
        g.setColor( 0x202020 );
        g.fillRect( 0, 0, 176, 220 );

        drawItem( g, text( 240 ) + ": " + text( soundOn ? 242 : 243 ), 30, buttonCentersY[0], 0 == gameState[32] );
        drawItem( g, text( 241 ) + ": " + text( vibrationOn ? 242 : 243 ), 30, buttonCentersY[1], 1 == gameState[32] );
    }

    private static void loadOptions()
    {
        byte[] data = readStore( "options" );

        // With no stored record both flags keep their default, on.
        if( null != data )
        {
            soundOn = 0 != data[0];
            vibrationOn = 0 != data[1];
        }
    }

    static void updateHelpPage( Actor a )
    {
        if( pressed( KEY_LEFT ) )
            gameState[33] = Math.max( 0, gameState[33] - 1 );
        else if( pressed( KEY_RIGHT ) )
            gameState[33] = Math.min( 3, gameState[33] + 1 );
        else if( pressed( KEY_BACK ) )
            a.hide();
    }

    static void paintHelpPage( Graphics g )
    {
        drawBox( g, 4, 30, 168, 120, 0x203040 );
        drawLines( g, text( 300 + gameState[33] ), 10, 36 );
        drawLines( g, ( gameState[33] + 1 ) + "/4", 140, 132 );
    }

    static void openSlots( boolean saving )
    {
        saveMode = saving;

        for( int i=0; i < 3; i++ )
        {
            // Slots with no readable record show text 418.
            slotText[i] = text( 418 );

            try
            {
                DataInputStream in = storeReader( "slot" + i );

                if( null != in )
                {
                    String name = in.readUTF();
                    int[] stats = new int[28];

                    // The 28 stats are read only so that the level and gold can be shown.
                    for( int k=0; k < 28; k++ )
                        stats[k] = in.readInt();

                    slotText[i] = name + "  Lv " + stats[0] + "  " + stats[4] + "G";
                }
            }
            catch( Exception e )
            {
            }
        }

        // No record or a broken one leaves the default line, since the exception is caught.
        open( 34, 0 );
    }

    /**
     * A reader of a record store's record, or null when there is none
     */
    private static DataInputStream storeReader( String name )
    {
        byte[] data = readStore( name );

        // No record gives null, which callers treat as an empty slot.
        return null == data ? null : new DataInputStream( new ByteArrayInputStream( data ) );
    }

    static void updateSaveSlots( Actor a )
    {
        int slot = gameState[34];

        // Three slots that wrap.
        if( pressed( KEY_UP ) )
            gameState[34] = ( slot + 2 ) % 3;
        else if( pressed( KEY_DOWN ) )
            gameState[34] = ( slot + 1 ) % 3;
        else if( pressed( KEY_BACK ) )
            a.hide();
        else if( pressed( KEY_SELECT ) )
        {
            if( saveMode )
            {
                // The slot screen closes before saving so the result message opens in its place.
                a.hide();

                boolean saved = writeStore( "slot" + slot, saveGame() );

                // Text 414 reports success, 416 failure.
                openText( saved ? 17 : 15, text( saved ? 414 : 416 ) );
            }
            else
            {
                DataInputStream in = storeReader( "slot" + slot );

                if( null == in )
                {
                    // An empty slot shows text 415 and keeps the slot screen open.
                    openText( 15, text( 415 ) );
                    return;
                }

                // Loading first clears every screen.
                while( stackSize > 0 )
                    releaseActor();

                try
                {
                    loadGame( in );
                }
                catch( Exception e )
                {
                    // A broken save drops the game and shows text 416 over the title.
                    Data.hero = null;

                    openTitle();
                    openText( 15, text( 416 ) );
                }

                Actor.stopFlag = true;
            }
        }
    }

    private static byte[] saveGame()
    {
        // Layout: name, 28 stats, the hero's x and y as shorts, then for each map sprite a count
        // followed by key and count pairs; loadGame reads the same order.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( bytes );
        Sprite hero = Data.hero;

        try
        {
            out.writeUTF( heroName );

            for( int i=0; i < 28; i++ )
                out.writeInt( hero.levelStats[i] );

            out.writeShort( hero.posX );
            out.writeShort( hero.posY );

            // One bag per map sprite in placement order, so a save matches only the same placement
            // list.
            for( int i=0; i < Data.mapSprites.length; i++ )
            {
                ListNode head = Data.mapSprites[i].bag;

                // Minus one for the head node.
                out.writeInt( head.size() - 1 );

                for( ListNode node = head.next; null != node; node = node.next )
                {
                    out.writeInt( node.key );
                    out.writeInt( node.count );
                }
            }
        }
        catch( Exception e )
        {
        }

        return bytes.toByteArray();
    }

    private static void loadGame( DataInputStream in ) throws Exception
    {
        // Read before startWorld so the world is built for this name.
        heroName = in.readUTF();

        // The world is built fresh, then overwritten by the saved values.
        startWorld();

        Sprite hero = Data.hero;

        hero.levelStats = new int[28];

        for( int i=0; i < 28; i++ )
            hero.levelStats[i] = in.readInt();

        // Java evaluates arguments left to right, so x is read before y as they were written.
        hero.setPosition( in.readShort(), in.readShort() );

        for( int i=0; i < Data.mapSprites.length; i++ )
        {
            Sprite s = Data.mapSprites[i];

            // The default stock from startWorld is cleared before the saved bag is added.
            clearList( s.bag );

            for( int n = in.readInt(); n > 0; n-- )
                s.addToBag( in.readInt(), in.readInt() );
        }
    }

    static void paintSaveSlots( Graphics g )
    {
        g.setColor( 0x202030 );
        g.fillRect( 0, 0, 176, 220 );
        g.setColor( 0xffffff );
        // Text 214 heads the save screen, 201 the load screen.
        g.drawString( text( saveMode ? 214 : 201 ), 88, 30, Graphics.TOP | Graphics.HCENTER );

        for( int i=0; i < 3; i++ )
            drawItem( g, slotText[i], 30, buttonCentersY[i], i == gameState[34] );
    }

    static void updateScoreList( Actor a )
    {
        a.hide();
    }

    static void paintScoreList( Graphics g, Actor a )
    {
        Actor list = a.children[0];
        int y = 50;

        g.setColor( 0x102040 );
        g.fillRect( 0, 0, 176, 220 );
        g.setColor( 0xffffff );
        g.drawString( text( messageId ), 88, 20, Graphics.TOP | Graphics.HCENTER );

        for( ListNode node = bestScores.next; null != node; node = node.next )
        {
            // Rows show rank key + 1 and the score.
            drawItem( g, ( node.key + 1 ) + ".  " + node.count, 50, y, node == list.currentItem );
            y += fontHeight + 4;
        }
    }

    /**
     * Put a score into the best five and keep them
     */
    static void addScore( int score )
    {
        // Six slots: one spare for the new score before the list is cut to five.
        int[] best = new int[6];
        int n = 0;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( bytes );

        for( ListNode node = bestScores.next; null != node; node = node.next )
        {
            best[n] = node.count;
            n++;
        }

        int i = n;

        // Insertion into descending order: {90, 50, 20} with 40 gives {90, 50, 40, 20}; a tie goes
        // after the equal scores.
        while( i > 0 && best[i - 1] < score )
        {
            best[i] = best[i - 1];
            i--;
        }

        best[i] = score;

        // At most five are kept.
        setScores( best, Math.min( 5, n + 1 ) );

        try
        {
            // The kept scores are written back in rank order.
            for( ListNode node = bestScores.next; null != node; node = node.next )
                out.writeInt( node.count );
        }
        catch( Exception e )
        {
        }

        writeStore( "scores", bytes.toByteArray() );
    }

    private static void setScores( int[] best, int n )
    {
        // The old nodes go back to the pool first.
        clearList( bestScores );

        // Linking each node after the head from last to first leaves ranks 0..n-1 in order.
        for( int i=n - 1; i >= 0; i-- )
        {
            ListNode node = ListNode.acquire();

            node.key = i;
            node.count = best[i];

            bestScores.linkAfter( node );
        }
    }

    private static void loadScores() throws Exception
    {
        DataInputStream in = storeReader( "scores" );
        int[] best = new int[5];
        int n = 0;

        // Reads ints until the record is used up; no record leaves n at 0.
        while( null != in && in.available() > 0 )
        {
            best[n] = in.readInt();
            n++;
        }

        setScores( best, n );
    }

    /**
     * Keep bytes as the one record of a record store
     *
     * @return false when the record store fails
     */
    static boolean writeStore( String name, byte[] data )
    {
        try
        {
            // Creates the store when it is missing.
            RecordStore store = RecordStore.openRecordStore( name, true );

            // A new store gets record id 1 for its first record, so later writes overwrite id 1.
            if( 0 == store.getNumRecords() )
                store.addRecord( data, 0, data.length );
            else
                store.setRecord( 1, data, 0, data.length );

            store.closeRecordStore();

            return true;
        }
        catch( Exception e )
        {
            return false;
        }
    }

    /**
     * The one record of a record store, or null when there is none
     */
    static byte[] readStore( String name )
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore( name, false );
            // Record 1 is the only one this code writes.
            byte[] data = store.getRecord( 1 );

            store.closeRecordStore();

            return data;
        }
        catch( Exception e )
        {
            // A missing store or record, or any other failure, gives null.
            return null;
        }
    }
}
