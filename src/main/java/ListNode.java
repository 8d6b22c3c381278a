/**
 * Pooled node of a doubly linked list sorted by key
 */
public final class ListNode implements GameConstants
{

    /**
     * Fixed-size stack of nodes shared by every list; acquire has no bounds check, so at most 512
     * nodes can be in use at once.
     */
    public static final int POOL_SIZE = 512;
    static ListNode[] pool = null;
    static int poolTop = 0;

    /**
     * Initialize class node pool
     */
    static void initPool()
    {
        int i;

        pool = new ListNode[POOL_SIZE];

        poolTop = POOL_SIZE - 1;

        for( i=0; i < POOL_SIZE; i++ )
            pool[i] = new ListNode();
    }
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Acquire instance of this class
     *
     * @return instance
     */
    static ListNode acquire()
    {
        ListNode instance = pool[poolTop];

        poolTop--;

        // Nodes are cleared on acquire rather than on release, so a released node keeps its old
        // links until it is reused.
        instance.reset();

        return instance;
    }
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Release (recycle) self
     */
    final void release()
    {
        // The node is not unlinked here; callers must call unlink first, as addEntry does.
        poolTop++;

        pool[poolTop] = this;
    }
    ////////////////////////////////////////////////////////////////////////////////
    // instance members

    ListNode prev;
    ListNode next;

    /** node type */
    byte kind;

    /** item index */
    int key;

    /** item count */
    int count;

    ////////////////////////////////////////////////////////////////////////////////
    // class constructor

    private ListNode()
    {
        reset();
    }
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Reset the data members
     */
    final void reset()
    {
        prev = null;
        next = null;
        kind = 0;
        key = 0;
        count = 0;
    }

    /**
     * Remove self from the list
     */
    final void unlink()
    {
        // Joins the neighbours to each other and then detaches self, so it also works at either
        // end of the list.
        if( null != prev )
            prev.next = next;
             
        if( null != next )
            next.prev = prev;

        next = null;
        prev = null;
    }

    /**
     * Insert argument between self and self.next
     *
     * @param otherNode list node to link to
     */
    final void linkAfter( ListNode otherNode )
    {
        // otherNode's old links are overwritten. When self is the last element, otherNode.next is
        // not touched, so otherNode must arrive with next cleared, as acquire guarantees.
        if( null != next )
        {
            next.prev = otherNode;

            otherNode.next = next;
        }

        next = otherNode;

        otherNode.prev = this;
    }

    /**
     * Return number of elements from self to end of list
     */
    final int size()
    {
        int count = 0;

        // self is included, so calling this on a head node counts the head too.
        for( ListNode me = this; null != me; me = me.next )
            count++;

        return count;
    }

    /**
     * Iterate from self to the element at the given index
     *
     * @return element at index
     */
    final ListNode nodeAt( final int index )
    {
        ListNode me = null;

        // Index 0 returns self. The index must not exceed the number of elements that follow self.
        if( index < 0 )
            return null;
        
        me = this;

        for( int i=0; i < index; i++ )
        {
            me = me.next;
        }

        return me;
    }

    /**
     * Find the element with the given key, or the last element whose key is below it
     *
     * @param itemID key to look for
     * @return ListNode, or null if self's key is already greater
     */
    private ListNode findInsertPoint( int itemID )
    {
        ListNode me = null;

        // Relies on keys rising along next. For example, with keys 2, 5, 9, searching for 6 or 5
        // returns the node with key 5, and searching for 1 returns null.
        if( this.key == itemID )
            return this;

        if( this.key > itemID )
            return null;

        me = this;

        while( null != me.next )
        {
            if( me.next.key > itemID )
                return me;

            me = me.next;
        }

        return me;
    }

    /**
     * Search for the element whose next element's key is greater than or equal to the argument,
     * or the last element
     *
     * @param linkID
     * @return list node
     */
    final ListNode findFirstFrom( final int linkID )
    {
        ListNode me = this;
        
        while( null != me )
        {
            if( null == me.next )
                return me;

            // Returns the predecessor of the first key at or above linkID. For example, with keys
            // 2, 5, 9 and linkID 5, it returns the node with key 2.
            if( me.next.key >= linkID )
                return me;

            me = me.next;
        }

        return me;
    }

    /**
     * Add, update or remove the entry with the given key
     *
     * @param keyID item index
     * @param limit passed on to GameCanvas.addCapped
     * @param value item amount
     */
    static void addEntry( ListNode item, final int keyID, final int limit, int value )
    {
        ListNode entry = null;
        ListNode newNode = null;

        if( item == null )
        {
            return;
        }

        if( keyID < item.key )
        {
            // Only a positive value creates a node. A zero or negative value for an absent key
            // changes nothing.
            if( value > 0 )
            {
                newNode = acquire();

                newNode.key = keyID;
                newNode.count = value;

                newNode.linkAfter( item );
            }
        }
        else
        {
            entry = item.findInsertPoint( keyID );

            if( entry.key == keyID )
            {
                entry.count = GameCanvas.addCapped( entry.count, limit, value );

                // An entry whose count drops to zero or below leaves the list and goes back to the
                // pool.
                if( entry.count <= 0 )
                {
                    entry.unlink();

                    entry.release();
                }
            }
            else
            {
                if( value > 0 )
                {
                    newNode = acquire();

                    newNode.key = keyID;
                    newNode.count = value;

                    entry.linkAfter( newNode );
                }
            }
        }
    }

    /**
     * Search the elements after self for the given key
     *
     * @param keyID item index
     * @return list node
     */
    final ListNode findByKey( final int keyID )
    {
        // The search starts after self, so a head node is never matched.
        ListNode me = this.next;

        while( null != me )
        {
            if( me.key == keyID )
                return me;

            me = me.next;
        }

        return null;
    }
    ////////////////////////////////////////////////////////////////////////////////
}
