/*
 * Keeps a fixed pool of reusable screen nodes arranged as a tree, where each node's numeric type
 * picks the GameCanvas routines that update and paint it. setType prepares a node for a type and
 * zeroes its slot in GameCanvas.gameState. For composite screens it also acquires child nodes and
 * attaches them, mostly hidden or inactive. update runs an active node's logic, or passes the tick
 * to the children of an inactive node, so control sits with the innermost active node. deactivate
 * hands control back to the parent. paint draws a node and then its visible children on top, and
 * release returns a node's whole subtree to the pool.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Pooled game actor that supports parent-child relations
 */
public final class Actor implements GameConstants
{

    /**
     * Capacity of the node pool; every node in the tree, including children built inside setType,
     * comes from it. e.g., setType(24) alone acquires seven further nodes: the buy panel plus its
     * three children and the sell panel plus its two.
     */
    public static final int POOL_SIZE = 32;

    /**
     * Raised by handlers reached through update; update consumes it, and clears pendingFlag with
     * it, right after the handler returns.
     */
    static boolean stopFlag = false;

    /**
     * Read by handlePending: 1 writes pendingValue into this node's gameState slot, 2 raises
     * pendingFlag, 4 zeroes the slot, and any other value does nothing. handlePending never resets
     * it.
     */
    static int pendingAction = -1;
    static int pendingValue = -1;
    static boolean pendingFlag = false;
    
    /**
     * Free-node stack: slots 0 to poolTop hold the nodes that are available.
     */
    private static Actor[] pool = null;
    static int poolTop = 0;

    /**
     * Initialize class pool
     */
    static void initPool()
    {
        int i;

        pool = new Actor[POOL_SIZE];
        // The top starts at the last slot, so the first acquire hands out pool[31].
        poolTop = POOL_SIZE - 1;

        for( i=0; i < POOL_SIZE; i++ )
            pool[i] = new Actor();
    }
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Acquire pool instance
     *
     * @return instance
     */
    static Actor acquire()
    {
        // Pops the top free node without clearing it. Each acquire in this file is followed at
        // once by setType, which resets the fields the type uses.
        Actor instance = pool[poolTop];

        poolTop--;

        return instance;
    }
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Release self and all children back to the pool
     */
    final void release()
    {
        int i;

        // Children are released recursively before the node itself, so the whole subtree returns
        // to the pool. childCount is left as it is here; setType sets it back to 0 when the node
        // is reused.
        for( i=0; i < childCount; i++ )
        {
            children[i].resetBuffers();
            children[i].release();

            children[i] = null;
        }

        resetBuffers();

        // Pushes the node back on the free stack, so the last node released is the next one
        // acquired.
        poolTop++;

        pool[poolTop] = this;
    }
    ////////////////////////////////////////////////////////////////////////////////
    // instance members

    Actor parent;

    /**
     * Has eight fixed slots and addChild never grows it. The largest builders here, buildTargeting
     * and buildCityMenu, add five children each.
     */
    Actor[] children;
    int childCount;

    /** actor type */
    int type;

    /**
     * Affects painting only; update ignores it, so a hidden node can still run its logic while it
     * is active.
     */
    boolean visible;

    /** index into GameCanvas.gameState */
    int state;

    /**
     * An active node runs its own type handler in update and does not descend further. An inactive
     * node forwards each tick to all its children.
     */
    boolean active;

    /**
     * Raised by setType, show and deactivate. The next update consumes it and returns early unless
     * dirtyGlobal is set.
     */
    boolean needsUpdate;

    /** if there is no parent, deactivation releases the actor in GameCanvas */
    boolean hasHandler;

    int code;

    int frame;

    int phase;

    boolean pending;

    /**
     * Integer list filled by addItemIndex; setType allocates it with 8 entries and it grows in
     * steps of 8.
     */
    int buffer[];

    int bufferSize;

    int delay;

    byte selectedIndex;

    boolean focusable;

    int offset;

    ////////////////////////////////////////////////////////////////////////////////
    // additional members

    /** dialog rectangle: x, y, width, height */
    int rect[];

    int percent;

    Sprite image;

    int itemCount;

    int pageSize;

    int x;

    int topIndex;

    int targetIndex;

    ////////////////////////////////////////////////////////////////////////////////
    // list members

    int[] listKeys;

    /**
     * Two key masks, next page then previous page, written by setPageKeys.
     */
    int[] pageKeys;

    int width;

    boolean wraps;

    /**
     * When raised, the first update after needsUpdate was set runs the handler at once instead of
     * skipping a tick, and lowers this flag.
     */
    static boolean dirtyGlobal;

    /**
     * Start of the linked items a list node shows; resetBuffers clears it together with
     * currentItem.
     */
    ListNode firstItem = null;

    ListNode currentItem = null;

    /**
     * Only initPool creates nodes. release clears only list data and the parent link, so values
     * such as visible, active and code carry over into the next use.
     */
    private Actor()
    {
        rect = new int[4];
        
        visible = true;

        childCount = 0;
        children = new Actor[8];

        active = true;

        type = 0;
        frame = 0;

        needsUpdate = true;
        hasHandler = false;

        offset = 0;
        image = null;
        pending = false;
    }

    /**
     * Append an item index to the buffer, growing it when full
     *
     * @param itemIndex
     */
    private void addItemIndex( int itemIndex )
    {
        // Grows by 8 when full: with 10 ids, the eighth fills the 8-slot buffer, the ninth
        // triggers a copy into 16 slots, and bufferSize ends at 10.
        if( bufferSize >= buffer.length )
        {
            int[] grown = new int[buffer.length + 8];

            System.arraycopy( buffer, 0, grown, 0, buffer.length );

            buffer = grown;
        }

        buffer[bufferSize] = itemIndex;
        bufferSize++;
    }
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Run the logic of this actor, or of its children if it is not active
     */
    final void update()
    {
        Actor me = this;

        // The first update after setType, show or a child's deactivate only clears needsUpdate and
        // returns, so the handler starts one tick later. If dirtyGlobal is raised it is consumed
        // instead and the handler runs in this same tick.
        if( needsUpdate )
        {
            needsUpdate = false;

            if( !dirtyGlobal )
                return;

            dirtyGlobal = false;
        }

        if( pending )
            pending = false;

        if( active )
        {
            // Some types share handlers: 3 and 4 go to updateTurnBegin, 13 to 18 go to
            // updateDialog, and 2 and 37 go to updateMessageBox. Types 22, 23, 35, 36, 38 and 41
            // have no update logic.
            switch( type )
            {
                case 1:
                    GameCanvas.updateDeployPhase( me );
                    break;

                case 2:
                    GameCanvas.updateMessageBox( me );
                    break;

                case 3:
                case 4:
                    GameCanvas.updateTurnBegin( me );
                    break;

                case 5:
                    GameCanvas.updateSelection( me );
                    break;

                case 6:
                    GameCanvas.updateDeployList( me );
                    break;

                case 7:
                    GameCanvas.updateTargeting( me );
                    break;

                case 8:
                    GameCanvas.updateBag( me );
                    break;

                case 9:
                    GameCanvas.updateBattleGrid( me );
                    break;

                case 10:
                    GameCanvas.updateBattleMenu( me );
                    break;

                case 11:
                    GameCanvas.updateCityMenu( me );
                    break;

                case 12:
                    GameCanvas.updateScrollList( me );
                    break;

                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                    GameCanvas.updateDialog( me );
                    break;

                case 19:
                    GameCanvas.updateWaitTimer( me );
                    break;

                case 20:
                    GameCanvas.updateFillBar( me );
                    break;

                case 21:
                    GameCanvas.updateHandRow( me );
                    break;

                case 24:
                    GameCanvas.updateShopCounter( me );
                    break;

                case 25:
                    GameCanvas.updateShopBuy( me );
                    break;

                case 26:
                    GameCanvas.updateShopSell( me );
                    break;

                case 27:
                    GameCanvas.updateExitDialog( me );
                    break;

                case 28:
                    GameCanvas.updateMarket( me );
                    break;

                case 29:
                    GameCanvas.updateUpgradePanel( me );
                    break;

                case 30:
                    GameCanvas.updateScoreList( me );
                    break;

                case 31:
                    GameCanvas.updateTurnTimer( me );
                    break;

                case 32:
                    GameCanvas.updateOptions( me );
                    break;

                case 33:
                    GameCanvas.updateHelpPage( me );
                    break;

                case 34:
                    GameCanvas.updateSaveSlots( me );
                    break;

                case 37:
                    GameCanvas.updateMessageBox( me );
                    break;

                case 39:
                    // The menu handler reads GameCanvas.moveDir rather than this node. Once
                    // GameCanvas.done is nonzero the node deactivates, which returns control to
                    // its parent or releases it through GameCanvas.
                    GameCanvas.updateMenu( GameCanvas.moveDir );

                    if( 0 != GameCanvas.done )
                        me.deactivate();

                    break;

                case 40:
                    GameCanvas.updatePauseMenu( me );
                    break;

                case 42:
                    GameCanvas.updateNameEntry();
                    break;

                default:
                    break;
            }

            // A handler may raise stopFlag to signal this point; it is consumed here and
            // pendingFlag is cleared with it.
            if( stopFlag )
            {
                stopFlag = false;
                pendingFlag = false;

                return;
            }
        }
        else
        {
            // Inactive nodes pass the tick down level by level until an active node runs its
            // handler; an inactive leaf does nothing.
            for( int i=0; i < childCount; i++ )
            {
                children[i].update();
            }
        }
    }
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Deactivate self and reactivate the parent, or release through GameCanvas if there is no parent
     */
    final void deactivate()
    {
        if( null != parent )
        {
            // The parent regains control. Because needsUpdate is set, the parent skips its handler
            // on the next tick unless dirtyGlobal is raised.
            parent.active = true;

            parent.needsUpdate = true;
        }
        else if( hasHandler )
            GameCanvas.releaseActor();

        // Cleared in every branch, so a root without hasHandler simply stops running its logic and
        // stays where it is.
        active = false;
    }

    /**
     * Activate the child at the given index and deactivate all other children
     *
     * @param childIndex
     */
    final void setActiveChild( final int childIndex )
    {
        // At most one child ends up active: the one at childIndex. An out-of-range index leaves
        // all children inactive. Every child's x goes back to -1, and the chosen child skips its
        // first tick through needsUpdate.
        for( int i=0; i < childCount; i++ )
        {
            if( childIndex == i )
            {
                children[i].active = true;
                children[i].needsUpdate = true;
            }
            else
            {
                children[i].active = false;
            }

            children[i].x = -1;
        }
    }

    /**
     * Deactivate and hide self
     */
    final void hide()
    {
        deactivate();

        // Cleared after deactivate, so the parent is already reactivated before this node
        // disappears from painting.
        visible = false;
    }

    /**
     * Make self visible and active, deactivating the parent
     */
    final void show()
    {
        if( null != parent )
        {
            // Making the parent inactive makes its update forward ticks to its children, this node
            // among them. Siblings are not touched, so an active sibling keeps running too.
            parent.active = false;
        }

        active = true;
        visible = true;

        needsUpdate = true;

        // Restores the x and frame values that setType gives, so a re-shown node starts fresh.
        x = -1;
        frame = 0;
    }
    ////////////////////////////////////////////////////////////////////////////////

    final void paint( Graphics g )
    {
        Actor me = this;
        int i;

        // Only this node's own drawing depends on visible. The child loop below runs in any case,
        // so visible children of a hidden node still draw.
        if( me.visible )
        {
            // Types 12, 21, 22, 35, 36, 38 and 42 draw nothing themselves, and type 41 has paint
            // logic but no update logic.
            switch( me.type )
            {
                case 1:
                    GameCanvas.paintDeployPhase( g );
                    break;

                case 2:
                    GameCanvas.paintMessageBox( g, me );
                    break;

                case 3:
                case 4:
                    GameCanvas.paintTurnBegin( g );
                    break;

                case 5:
                    GameCanvas.paintSelection( g );
                    break;

                case 6:
                    GameCanvas.paintDeployList( g, me );
                    break;

                case 7:
                    GameCanvas.paintTargeting( g, me );
                    break;

                case 8:
                    GameCanvas.paintBag( g, me, 0, 0 );
                    break;

                case 9:
                    GameCanvas.paintBattleGrid( g, me );
                    break;

                case 10:
                    GameCanvas.paintBattleMenu( g, me );
                    break;

                case 11:
                    GameCanvas.paintCityMenu( g, me );
                    break;

                case 13:
                    GameCanvas.paintHelpDialog( g, me );
                    break;

                case 14:
                    GameCanvas.paintPanelDialog( g, me );
                    break;

                case 15:
                    GameCanvas.paintAlertDialog( g, me );
                    break;

                case 16:
                    GameCanvas.paintSmallDialog( g, me );
                    break;

                case 17:
                    GameCanvas.paintMenuDialog( g, me );
                    break;

                case 18:
                    GameCanvas.paintHudDialog( g, me );
                    break;

                case 19:
                    GameCanvas.paintWaitTimer( g );
                    break;

                case 20:
                    GameCanvas.paintFillBar( g );
                    break;

                case 23:
                    GameCanvas.paintHandRow( g, me );
                    break;

                case 24:
                    GameCanvas.paintShopCounter( g );
                    break;

                case 25:
                    GameCanvas.paintShopBuy( g, me );
                    break;

                case 26:
                    GameCanvas.paintShopSell( g, me );
                    break;

                case 27:
                    GameCanvas.paintExitDialog( g, me );
                    break;

                case 28:
                    GameCanvas.paintMarket( g, me, 0, 0 );
                    break;

                case 29:
                    GameCanvas.paintUpgradePanel( g, me );
                    break;

                case 30:
                    GameCanvas.paintScoreList( g, me );
                    break;

                case 31:
                    GameCanvas.paintTurnTimer( g );
                    break;

                case 32:
                    GameCanvas.paintOptions( g );
                    break;

                case 33:
                    GameCanvas.paintHelpPage( g );
                    break;

                case 34:
                    GameCanvas.paintSaveSlots( g );
                    break;

                case 37:
                    GameCanvas.paintMessageInput( g );
                    break;

                case 39:
                    GameCanvas.paintMenu( GameCanvas.moveDir );
                    break;

                case 40:
                    GameCanvas.paintPauseMenu();
                    break;

                case 41:
                    GameCanvas.paintTitle();
                    break;

                default:
                    break;
            }
        }

        /* paint visible children */
        for( i=0; i < childCount; i++ )
        {
            // Children paint after their parent and in index order, so later children appear above
            // earlier ones and above the parent.
            if( children[i].visible )
                children[i].paint( g );
        }
    }
    ////////////////////////////////////////////////////////////////////////////////

    final void addChild( final Actor child )
    {
        Actor me = this;

        // The back link set here is what deactivate and show use to hand control between parent
        // and child. Child order is the index that setActiveChild and removeChild use.
        child.parent = me;

        me.children[me.childCount] = child;
        me.childCount++;
    }

    /**
     * Remove all child items
     */
    final void removeAllChildren()
    {
        int i;

        for( i=0; i < childCount; i++ )
        {
            // Each child and its subtree go back to the pool, so any references to them held
            // elsewhere must not be used afterwards.
            children[i].release();
            children[i] = null;
        }

        childCount = 0;
    }

    /**
     * Remove specified child given index
     *
     * @param rowIndex
     * @return removed child, or null if the index is out of range
     */
    final Actor removeChild( final int rowIndex )
    {
        Actor me = this;
        Actor t1;
        int i;

        t1 = null;

        // The removed child is detached but not released, so the caller owns it. e.g., with three
        // children, removing index 0 moves children 1 and 2 into slots 0 and 1 and childCount
        // becomes 2.
        if( rowIndex < me.childCount )
        {
            //compact children list
            t1 = me.children[rowIndex];

            me.children[rowIndex].parent = null;

            for( i=rowIndex; i < me.childCount - 1; i++ )
                me.children[i] = me.children[i + 1];

            me.childCount--;
        }

        return t1;
    }

    /**
     * Reset actor buffers
     */
    private void resetBuffers()
    {
        // Called on release. Nulling buffer makes setType allocate a fresh 8-entry buffer when the
        // node is reused.
        bufferSize = 0;
        buffer = null;
        image = null;
        pageKeys = null;
        listKeys = null;
        parent = null;
        firstItem = null;
        currentItem = null;
    }

    private void setListKeys( final int nextKeys, final int previousKeys, final int chooseKeys, final boolean wraps )
    {
        // Allocated on first use and then overwritten in place; resetBuffers drops it.
        if( this.listKeys == null )
            this.listKeys = new int[3];

        this.listKeys[0] = nextKeys;
        this.listKeys[1] = previousKeys;
        this.listKeys[2] = chooseKeys;

        this.wraps = wraps;
    }

    private void setPageKeys( final int nextPageKeys, final int previousPageKeys )
    {
        if( this.pageKeys == null )
        {
            this.pageKeys = new int[2];
        }

        pageKeys[0] = nextPageKeys;
        pageKeys[1] = previousPageKeys;
    }

    final void handlePending()
    {
        switch( pendingAction )
        {
            case 0:
                return;

            case 1:
                // Cases 1 and 4 need state to be a valid gameState index; a negative state skips
                // the write.
                if( state >= 0 )
                {
                    GameCanvas.gameState[state] = pendingValue;

                    return;
                }
                break;

            case 2:
                pendingFlag = true;
                return;

            case 3:
                return;

            case 4:
                if( state >= 0 )
                {
                    GameCanvas.gameState[state] = 0;
                }
                break;

            default:
                break;
        }
    }
    ////////////////////////////////////////////////////////////////////////////////

    final void setType( final int newType )
    {
        // Common reset for every type. state is not reset here, so a type whose case assigns none
        // keeps its previous index for the zeroing at the end.
        childCount = 0;
        bufferSize = 0;
        type = newType;
        width = -1;

        selectedIndex = -1;

        itemCount = 0;
        focusable = false;

        // Null after release, so a reused node gets a new buffer here and a node that keeps its
        // type keeps its buffer.
        if( null == buffer )
            buffer = new int[8];

        switch( newType )
        {
            case 1:
                state = 0;
                break;

            case 2:
                state = 23;
                break;

            case 3:
            case 4:
                buildTurnBegin();
                break;
            
            case 5:
                state = 1;

                GameCanvas.countCards();
                break;

            case 6:
                state = 2;
                bufferSize = 0;

                // Copies the first deployableCount card ids into the buffer, growing it as needed.
                for( int i=0; i < GameCanvas.deployableCount; i++ )
                {
                    addItemIndex( GameCanvas.deployableCardIds[i] );
                }
                break;

            case 7:
                buildTargeting();
                break;

            case 8:
                buildBag();
                break;

            case 9:
                buildBattleGrid();
                break;

            case 10:
                buildBattleMenu();
                break;

            case 11:
                buildCityMenu();
                break;

            case 12:
                buildScrollList();
                break;

            case 13:
                // Dialog types 13 to 18 fill rect as x, y, width, height: always 176 wide at x 0.
                // The heights and tops of most come from GameConstants, which centre them on y
                // 110. Type 16 uses fixed numbers that also centre on 110, since 85 + 50 / 2 =
                // 110.
                rect[2] = 176;
                rect[3] = helpHeight;
                rect[0] = 0;
                rect[1] = helpTop;
                break;

            case 14:
                rect[2] = 176;
                rect[3] = panelHeight;
                rect[0] = 0;
                rect[1] = panelTop;
                break;

            case 15:
                rect[2] = 176;
                rect[3] = dialogHeight;
                rect[0] = 0;
                rect[1] = dialogTop;
                break;

            case 16:
                rect[2] = 176;
                rect[3] = 50;
                rect[0] = 0;
                rect[1] = 85;
                break;

            case 17:
                rect[0] = 0;
                rect[1] = menuTop;
                rect[2] = 176;
                rect[3] = menuHeight;
                break;

            case 18:
                rect[0] = 0;
                rect[1] = hudTop;
                rect[2] = 176;
                rect[3] = hudHeight;
                break;

            case 19:
                // A wait timer with a delay of 5 and gameState slot 35.
                delay = 5;
                state = 35;
                break;

            case 20:
                buildFillBar();
                break;

            case 24:
                buildShopCounter();
                break;

            case 25:
                buildShopBuy();
                break;

            case 26:
                buildShopSell();
                break;

            case 27:
                // Zeroes two shared slots but assigns no state, so the final zeroing uses the
                // index the node already had.
                GameCanvas.gameState[12] = 0;
                GameCanvas.gameState[13] = 0;
                break;

            case 28:
                {
                    // Market screen, built from a list child and a hidden timer child. list.show()
                    // makes this node inactive so the list receives the ticks. The list is sized
                    // from the active city's bag. This node, not the list, keeps firstItem and
                    // currentItem, which start at the node after bag.
                    pageSize = 2;

                    Actor list = Actor.acquire();
                    list.setType( 12 );
                    addChild( list );

                    Actor timer = Actor.acquire();
                    timer.setType( 19 );
                    timer.visible = false;
                    addChild( timer );

                    list.itemCount = GameCanvas.activeCity.bagSize();
                    list.pageSize = pageSize;

                    GameCanvas.gameState[list.state] = 0;

                    list.topIndex = 0;

                    list.setListKeys( KEY_DOWN, KEY_UP, KEY_SELECT, false );

                    firstItem = GameCanvas.activeCity.bag.next;
                    currentItem = firstItem;

                    list.show();
                    break;
                }

            case 29:
                buildUpgradePanel();
                break;

            case 30:
                buildScores();
                break;

            case 31:
                delay = 5;
                break;

            case 32:
                state = 32;

                GameCanvas.gameState[32] = 0;
                break;

            case 33:
                state = 33;

                GameCanvas.gameState[33] = 0;
                break;

            case 34:
                state = 34;
                break;

            case 37:
                GameCanvas.messageText = "";
                break;

            case 39:
                // Reads code, so code must be assigned before setType(39) is called.
                GameCanvas.beginTransition( code, 0, 5, -1 );
                break;

            case 40:
                state = 36;

                GameCanvas.gameState[36] = 0;
                break;

            case 42:
                state = 37;

                GameCanvas.gameState[37] = 0;
                break;

            default:
                break;
        }

        // Runs after the per-type setup and applies to this node. It zeroes gameState at whatever
        // index the case left in state.
        frame = 0;
        needsUpdate = true;

        pending = false;

        x = -1;
        targetIndex = -1;

        GameCanvas.gameState[state] = 0;
    }
    ////////////////////////////////////////////////////////////////////////////////

    private void buildBattleGrid()
    {
        // The only child is a hidden wait timer that is left active; it runs only while this node
        // is inactive and forwarding ticks.
        state = 9;

        GameCanvas.gameState[state] = 0;

        Actor me;

        me = Actor.acquire();
        me.setType( 19 );
        addChild( me );

        me.visible = false;
    }
    ////////////////////////////////////////////////////////////////////////////////

    private void buildTurnBegin()
    {
        // Adds two children, a message box and a wait timer, both hidden and inactive.
        // buildBattleMenu reaches this builder by creating a type-4 child.
        state = 23;

        GameCanvas.gameState[23] = 0;

        Actor me;

        me = Actor.acquire();
        me.setType( 2 );

        this.addChild( me );

        me.active = false;
        me.visible = false;

        me = Actor.acquire();
        me.setType( 19 );

        this.addChild( me );

        me.active = false;
        me.visible = false;
    }
    ////////////////////////////////////////////////////////////////////////////////

    private void buildShopCounter()
    {
        // itemCount is 3. Children 0 and 1 are the buy and sell panels; each one's setType builds
        // its own sub-children, so this call acquires seven nodes in all.
        state = 18;

        this.itemCount = 3;

        Actor me;

        me = Actor.acquire();
        me.setType( 25 );

        addChild( me );

        me.active = false;
        me.visible = false;

        me = Actor.acquire();
        me.setType( 26 );

        addChild( me );

        me.active = false;
        me.visible = false;

        GameCanvas.gameState[state] = 0;
    }
    ////////////////////////////////////////////////////////////////////////////////

    private void buildShopBuy()
    {
        state = 17;
        pageSize = 4;
        topIndex = 0;

        // size() counts the head node too, so subtracting 1 leaves the entries after it: a head
        // plus four entries gives 5 - 1 = 4.
        this.itemCount = GameCanvas.shopList.size() - 1;

        Actor me;

        me = Actor.acquire();
        me.setType( 12 );

        addChild( me );

        // Assigned after setType(12), so that call's final zeroing applied to index 26, not 29.
        me.state = 29;

        me.active = false;
        me.visible = false;

        // A quantity list of 99 steps with a page size of 100, so all steps fit on one page. It is
        // moved with left and right.
        me.itemCount = 99;
        me.pageSize = 100;
        me.setListKeys( KEY_RIGHT, KEY_LEFT, 264224, false );

        me = Actor.acquire();
        me.setType( 2 );

        addChild( me );

        me.active = false;
        me.visible = false;

        // The buy panel's message box carries code 801; the sell panel's carries 802.
        me.code = 801;

        GameCanvas.gameState[state] = 0;

        me = Actor.acquire();
        me.setType( 19 );

        addChild( me );

        me.active = false;
        me.visible = false;
    }
    ////////////////////////////////////////////////////////////////////////////////

    private void buildShopSell()
    {
        // Same layout as the buy panel but without a timer. This node's itemCount and its list's
        // itemCount stay at the 0 that setType sets.
        state = 17;
        pageSize = 4;
        topIndex = 0;

        Actor me;

        me = Actor.acquire();
        me.setType( 12 );

        addChild( me );

        me.state = 29;

        me.active = false;
        me.visible = false;
        me.setListKeys( KEY_RIGHT, KEY_LEFT, 264224, false );

        me = Actor.acquire();
        me.setType( 2 );

        addChild( me );

        me.active = false;
        me.visible = false;

        me.code = 802;

        GameCanvas.gameState[state] = 0;
    }
    ////////////////////////////////////////////////////////////////////////////////

    private void buildBag()
    {
        state = 28;

        // gameState[28] has just been zeroed, so the party lookups below read party[0]'s bag.
        GameCanvas.gameState[state] = 0;

        Actor me = Actor.acquire();
        me.setType( 12 );

        addChild( me );

        // Left visible, unlike most children here, while waiting inactive for control.
        me.active = false;
        me.state = 26;
        me.image = GameCanvas.spriteSheet;
        me.itemCount = GameCanvas.party[GameCanvas.gameState[this.state]].bagSize();
        me.pageSize = 2;
        me.topIndex = 0;

        // Rows move with down and up and pages with right and left; the list skips the bag head
        // node.
        me.setListKeys( KEY_DOWN, KEY_UP, 0, false );
        me.setPageKeys( KEY_RIGHT, KEY_LEFT );

        me.firstItem = GameCanvas.party[GameCanvas.gameState[this.state]].bag.next;
        me.currentItem = GameCanvas.party[GameCanvas.gameState[this.state]].bag.next;
    }
    ////////////////////////////////////////////////////////////////////////////////

    private void buildTargeting()
    {
        Actor me;

        // Builds five children, all hidden and inactive: 0 a six-item list with state 4 and two
        // items per page, 1 a second list, 2 a wait timer, 3 a two-item list with state 5 that
        // wraps, and 4 a message input.
        me = Actor.acquire();
        me.setType( 12 );

        addChild( me );

        me.state = 4;

        me.active = false;
        me.visible = false;

        me.itemCount = 6;
        me.pageSize = 2;
        me.topIndex = 0;

        me.setListKeys( KEY_DOWN, KEY_UP, 264224, false );

        me.setPageKeys( KEY_RIGHT, KEY_LEFT );

        me = Actor.acquire();
        me.setType( 12 );

        me.active = false;

        addChild( me );

        me.visible = false;

        me.pageSize = 2;
        me.setListKeys( KEY_DOWN, KEY_UP, 264224, false );

        // Assigned here, so setType's final zeroing targets gameState[3].
        state = 3;

        phase = 0;

        me = Actor.acquire();
        me.setType( 19 );

        addChild( me );

        me.active = false;
        me.visible = false;

        me = Actor.acquire();
        me.setType( 12 );

        addChild( me );

        me.state = 5;

        me.active = false;
        me.visible = false;
        me.itemCount = 2;

        me.setListKeys( KEY_DOWN, KEY_UP, 264224, true );

        GameCanvas.collectOptions( false );

        me = Actor.acquire();
        me.setType( 37 );
        me.active = false;
        me.visible = false;

        addChild( me );
    }
    ////////////////////////////////////////////////////////////////////////////////

    private void buildCityMenu()
    {
        Actor me;

        // Builds five hidden, inactive children: 0 a facilities list, four per page; 1 a list with
        // one row per party member; 2 a message box; 3 a wait timer; 4 a message input.
        state = 6;

        GameCanvas.gameState[12] = 0;

        me = Actor.acquire();
        me.setType( 12 );
        addChild( me );

        me.active = false;
        me.visible = false;

        me.pageSize = 4;

        me.itemCount = GameCanvas.countItems( 1 );
        me.firstItem = GameCanvas.facilities.next;
        me.currentItem = GameCanvas.facilities.next;
        me.setListKeys( KEY_DOWN, KEY_UP, 264224, false );

        me = Actor.acquire();
        me.setType( 12 );

        addChild( me );

        me.active = false;
        me.visible = false;

        me.itemCount = GameCanvas.partySize;
        me.setListKeys( KEY_DOWN, KEY_UP, 264224, false );

        me = Actor.acquire();
        me.setType( 2 );

        addChild( me );

        me.active = false;
        me.visible = false;

        me = Actor.acquire();
        me.setType( 19 );

        addChild( me );

        me.active = false;
        me.visible = false;

        me = Actor.acquire();
        me.setType( 37 );

        addChild( me );

        me.active = false;
        me.visible = false;
    }
    ////////////////////////////////////////////////////////////////////////////////

    private void buildBattleMenu()
    {
        Actor me;

        // Assigns no state, so setType's final zeroing uses the index this node already held. The
        // children are a type-4 turn-begin node that builds two more, a message box, a type-36
        // node with no setup case, and a help page: six acquires in all.
        GameCanvas.gameState[8] = 0;

        me = Actor.acquire();
        me.setType( 4 );

        addChild( me );

        me.active = false;
        me.visible = false;

        me = Actor.acquire();
        me.setType( 2 );

        addChild( me );

        me.active = false;
        me.visible = false;

        me = Actor.acquire();
        me.setType( 36 );

        addChild( me );

        me.active = false;
        me.visible = false;

        me = Actor.acquire();
        me.setType( 33 );

        addChild( me );

        me.active = false;
        me.visible = false;
    }
    ////////////////////////////////////////////////////////////////////////////////

    private void buildScrollList()
    {
        // Default slot for lists; several builders overwrite state right after calling
        // setType(12).
        state = 26;

        bufferSize = 0;
        topIndex = 0;
    }
    ////////////////////////////////////////////////////////////////////////////////

    private void buildFillBar()
    {
        // A fill bar with gameState slot 16 and itemCount 6.
        state = 16;
        itemCount = 6;
    }
    ////////////////////////////////////////////////////////////////////////////////

    private void buildUpgradePanel()
    {
        Actor me;

        ListNode node;

        node = GameCanvas.shopList;

        ListNode newNode = null;

        /* append ten entries with keys 5..14 */
        for( int i=0; i < 10; i++ )
        {
            // Each node is linked after the previous one, so keys 5 to 14 follow the shopList head
            // in ascending order, ahead of any nodes already there. This uses ten ListNode pool
            // entries per call.
            newNode = ListNode.acquire();

            newNode.key = i + 5;

            newNode.kind = 1;

            node.linkAfter( newNode );

            node = node.next;
        }

        me = Actor.acquire();
        me.setType( 12 );

        addChild( me );

        // Only this ten-item list starts active. The quantity list (99 steps), the message box
        // with code 801 and the timer start hidden and inactive.
        me.active = true;
        me.pageSize = 4;
        me.itemCount = 10;

        me.firstItem = GameCanvas.shopList.next;
        me.currentItem = GameCanvas.shopList.next;

        me.setListKeys( KEY_DOWN, KEY_UP, KEY_SELECT, false );

        me = Actor.acquire();
        me.setType( 12 );

        addChild( me );

        me.state = 29;

        me.active = false;
        me.visible = false;

        me.itemCount = 99;
        me.pageSize = 99;

        me.setListKeys( KEY_RIGHT, KEY_LEFT, 264224, false );

        me = Actor.acquire();
        me.setType( 2 );

        addChild( me );

        me.active = false;
        me.visible = false;

        me.code = 801;

        me = Actor.acquire();
        me.setType( 19 );

        addChild( me );

        me.active = false;
        me.visible = false;
    }
    ////////////////////////////////////////////////////////////////////////////////

    private void buildScores()
    {
        ListNode node = GameCanvas.bestScores.next;
        Actor me;

        int i = 0;

        me = Actor.acquire();
        me.setType( 12 );

        addChild( me );

        // show makes this node inactive and the list active and visible, so the list receives the
        // ticks.
        me.show();

        me.pageSize = 4;

        me.setListKeys( KEY_DOWN, KEY_UP, KEY_SELECT, false );

        // Zeroed explicitly because the list's own setType already ran its zeroing before this
        // point.
        GameCanvas.gameState[me.state] = 0;

        me.topIndex = 0;

        firstItem = null;
        currentItem = null;

        me.firstItem = node;
        me.currentItem = me.firstItem;

        /* count the list entries */
        while( null != node )
        {
            // Counts every node from bestScores.next to the end: a head followed by three scores
            // gives itemCount 3.
            i++;

            node = node.next;
        }

        me.itemCount = i;

        me = Actor.acquire();
        me.setType( 19 );
        addChild( me );

        me.visible = false;
        me.active = false;

        GameCanvas.messageId = 905;
    }
}
