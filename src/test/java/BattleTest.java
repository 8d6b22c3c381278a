/*
 * Plays a card battle through the running game by key presses, checking board cells, hero stats
 * and the bag after each step, then checks the damage rules by calling the canvas directly. Tests
 * run in name order and share state, so b_ finishes the battle a_ starts and e_ restores the hero
 * that d_ cleared.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class BattleTest extends GameDriver
{
    static Sprite hero;

    @BeforeClass
    public static void boot() throws Exception
    {
        start();
        newGame( "Kai" );

        hero = Data.hero;
    }

    /** a monster's hand-over: the canvas opens the battle for the encounter */
    static void encounter( int id ) throws Exception
    {
        // Both fields hand the encounter to the game loop, which opens the battle screen (type 9).
        Data.lastEncounter = id;
        Data.battlePending = true;

        waitFor( () -> topType() == 9 );
        waitForMenu();
    }

    static void waitForMenu() throws Exception
    {
        waitFor( () -> topType() == 9 && GameCanvas.top().children[2].active && GameCanvas.top().children[2].phase == 1 );
    }

    /** move the battle menu's cursor to an item and choose it */
    static void menu( int item ) throws Exception
    {
        // gameState[8] holds the cursor index this loop steps down to.
        while( GameCanvas.gameState[8] != item )
            key( DOWN );

        key( FIRE );
    }

    @Test
    public void a_battleDeploysAttacksAndEndsTheTurn() throws Exception
    {
        encounter( 0 );
        assertEquals( 15, GameCanvas.cellCard[6] );
        assertEquals( 15, GameCanvas.cellCard[7] );

        /* Cards: the Knight from the hand onto cell 0 */
        menu( 0 );
        waitFor( () -> topType() == 21 );
        key( RIGHT );
        key( FIRE );
        waitFor( () -> topType() == 1 );
        key( FIRE );
        // Card 19 landing in cell 0 with 16 HP, and key 19 leaving the bag, shows the card moved
        // onto the board.
        waitFor( () -> GameCanvas.cellCard[0] == 19 );
        assertEquals( 16, GameCanvas.cellHp[0] );
        assertNull( hero.bag.findByKey( 19 ) );
        waitForMenu();

        menu( 0 );
        waitFor( () -> GameCanvas.top().children[2].children[1].active );
        assertEquals( 237, GameCanvas.top().children[2].children[1].code );
        key( FIRE );

        /* Attack: the Knight strikes the Slime in cell 6 */
        menu( 1 );
        waitFor( () -> topType() == 5 );
        key( FIRE );
        waitFor( () -> topType() == 7 );
        key( FIRE );
        key( FIRE );
        key( FIRE );
        // The 6 damage empties cell 6, which -1 marks.
        waitFor( () -> GameCanvas.messageText.equals( "Hit for 6" ) );
        assertEquals( -1, GameCanvas.cellCard[6] );
        key( FIRE );
        waitForMenu();

        /* Help, then End turn: the Slime in column 1 has no unit before it and hits the hero */
        menu( 2 );
        waitFor( () -> GameCanvas.top().children[2].children[3].active );
        key( BACK );
        menu( 3 );
        // Ending the turn lets cell 7 act; round 2 begins with the hero's HP, levelStats[2], at
        // 28.
        waitFor( () -> GameCanvas.round == 2 );
        assertEquals( 28, hero.levelStats[2] );
        waitForMenu();
    }

    @Test
    public void b_victoryPaysAndTheBagUsesPotionAndTonic() throws Exception
    {
        menu( 1 );
        waitFor( () -> topType() == 5 );
        key( FIRE );
        waitFor( () -> topType() == 7 );
        key( RIGHT );
        key( FIRE );
        key( DOWN );
        key( FIRE );
        key( FIRE );
        // The 12 and the Knight's drop from 16 to 8 are the power strike rule e_ checks: double
        // the plain 6, halve the attacker's HP.
        waitFor( () -> GameCanvas.messageText.equals( "Hit for 12" ) );
        assertEquals( 8, GameCanvas.cellHp[0] );
        key( FIRE );

        waitFor( () -> topType() == 18 );
        assertEquals( "Victory! +20 gold", GameCanvas.messageText );
        // Gold in levelStats[4] goes from 50 to 70.
        assertEquals( 70, hero.levelStats[4] );
        assertEquals( 3, hero.bag.findByKey( 15 ).count );
        key( FIRE );

        /* the bag: a Potion heals, a tonic starts its effect */
        waitFor( () -> topType() == 8 );
        // With HP at 10 and one of key 3 added, FIRE uses it and HP reaches 30.
        hero.levelStats[2] = 10;
        hero.addToBag( 3, 1 );
        key( FIRE );
        waitFor( () -> hero.levelStats[2] == 30 );
        key( DOWN );
        key( FIRE );
        // The tonic gives effects[26] 3 rounds and effects[14] the +2 strength that e_ relies on.
        waitFor( () -> hero.effects[26] == 3 );
        assertEquals( 2, hero.effects[14] );
        key( BACK );
        waitFor( () -> GameCanvas.stackSize == 0 );
    }

    @Test
    public void c_pauseMenuShowsBagAndDeck() throws Exception
    {
        key( BACK );
        waitFor( () -> topType() == 40 );
        key( DOWN );
        key( FIRE );
        waitFor( () -> topType() == 8 );
        assertEquals( hero.bagSize(), GameCanvas.top().children[0].itemCount );
        key( BACK );
        key( DOWN );
        key( FIRE );
        waitFor( () -> topType() == 6 );
        assertEquals( 1, GameCanvas.top().bufferSize );
        assertEquals( 15, GameCanvas.top().buffer[0] );
        key( BACK );
        key( BACK );
        waitFor( () -> GameCanvas.stackSize == 0 );
    }

    @Test
    public void d_defeatPutsTheScoreInTheHighScores() throws Exception
    {
        // At 1 HP the enemy's first hit ends the game, leading to screen 30 and a null Data.hero.
        hero.levelStats[2] = 1;
        encounter( 3 );
        menu( 3 );
        waitFor( () -> topType() == 30 );
        assertNull( Data.hero );
        assertEquals( 20, GameCanvas.bestScores.next.count );
        key( BACK );
        waitFor( () -> topType() == 41 );

        /* every actor but the title and its menu is back in the pool */
        assertEquals( Actor.POOL_SIZE - 3, Actor.poolTop );
    }

    @Test
    public void e_damageRules()
    {
        int[] card = GameCanvas.cellCard;
        int[] hp = GameCanvas.cellHp;

        // The hero is restored, with a fresh effects array that clears b_'s tonic, and 30 HP.
        Data.hero = hero;
        hero.effects = new int[44];
        hero.levelStats[2] = 30;

        /* plain, then with strength, then a power strike that empties the cell */
        card[0] = 19;
        hp[0] = 16;
        card[6] = 22;
        hp[6] = 30;
        GameCanvas.strike( 0, 6, false );
        // Card 19 deals 6 to card 22: 30 to 24.
        assertEquals( 24, hp[6] );

        hero.effects[26] = 1;
        hero.applyEffects();
        GameCanvas.strike( 0, 6, false );
        // effects[26] at 1 makes applyEffects add 2, so this strike takes 24 to 16.
        assertEquals( 16, hp[6] );

        // Doubled to 16, the strike empties the 16-HP cell; the Knight pays half its HP, 16 to 8.
        GameCanvas.strike( 0, 6, true );
        assertEquals( -1, card[6] );
        assertEquals( 8, hp[0] );

        /* strength wears off after its rounds */
        hero.decayEffects();
        assertEquals( 0, hero.effects[14] );

        /* an enemy hits the front unit of its column, then the back one, then the hero less iron skin */
        card[7] = 21;
        card[1] = 15;
        hp[1] = 6;
        card[4] = 15;
        hp[4] = 9;
        // Card 21 deals 7: cell 1 (6 HP) empties, cell 4 goes from 9 to 2 and then empties, and
        // the fourth hit takes the hero from 30 to 23.
        GameCanvas.enemyAttack( 7 );
        assertEquals( -1, card[1] );
        GameCanvas.enemyAttack( 7 );
        assertEquals( 2, hp[4] );
        GameCanvas.enemyAttack( 7 );
        GameCanvas.enemyAttack( 7 );
        assertEquals( 23, hero.levelStats[2] );

        // Iron skin in effects[27] takes 1 off each hit, so 23 drops by 6 to 17.
        hero.effects[27] = 1;
        hero.applyEffects();
        GameCanvas.enemyAttack( 7 );
        assertEquals( 17, hero.levelStats[2] );

        Data.hero = null;
    }
}
