/*
 * Keeps a map from keys to lists of distinct values and lets the caller undo additions in nested
 * stages. Each add appends the value to the key's list and records it as an Entry in the State on
 * top of a stack. Mark pushes a fresh State and returns it, and reset pops that State and removes
 * every value it recorded. Calls to mark and reset must pair in last-in, first-out order, and
 * values added before the first mark are recorded in a State that is never returned, so they
 * cannot be reset.
 */
package ifs.fnd.util;

import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.service.Util;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ResetableListMap<K,V>
{
    private String name;

    private Map<K,List<V>> map = Util.newHashMap();

    /**
     *   Stack of states; the top of the stack is always the current state of
     *   this map. It records the values added on each level so that
     *   the map can be reset to a previously marked state.
     */
    private SimpleStack<State<V>> stack = Util.newSimpleStack();

    /* Constructors ------------------------------------------------------- */

    public ResetableListMap( )
    {
        stack.push( new State<V>( ) );
    }

    public ResetableListMap( String name )
    {
        this( );
        this.name = name;
    }

    public static <K,V> ResetableListMap<K,V> newMap( String name )
    {
        return new ResetableListMap<K,V>(name);
    }


    /* Public methods ----------------------------------------------------- */

    public boolean add( K key, V value )
    {
        List<V> list = map.get(key);
        if (list==null)
        {
            list = Util.newArrayList();
            map.put( key, list );
        }
        else if (list.contains(value))
        {
            // A value already in the key's list is neither added again nor recorded, so reset
            // removes it only at the level that first added it.
            return false;
        }
        list.add(value);
        State<V> state = stack.peek();
        // The Entry keeps the list itself rather than the key, so reset removes the value without
        // looking the key up again.
        Entry<V> e = new Entry<V>( list, value );
        state.list.add( e );
        return true;
    }

    public static class State<V>
    {
        private List<Entry<V>> list = Util.newArrayList();
    }

    private static class Entry<V>
    {
        private final List<V> list;
        private final V value;

        Entry( List<V> list, V value )
        {
            this.list = list;
            this.value = value;
        }
    }

    /**
     *  Method is not thread safe, it presupposes external synchronisation.
     *  Concurrent removal of entries from the underlying list must not be
     *  performed. Failing to do so may cause corruption of this collection,
     *  or ConcurrentModificationExceptions being thrown.
     */
    public Iterator<V> iterator( K key )
    {
        List<V> list = map.get( key );
        return (list == null) ? Collections.<V>emptyList().iterator() : list.iterator();
    }



    public State<V> mark( )
    {
        Logger log = LogMgr.getClassLogger( ResetableListMap.class );
        if (log.debug)
        {
            // The level logged is the stack size before the push, so the first mark reports level
            // 1.
            log.debug( "Current state of [&1] has been marked on level: &2", name,(stack.size())+"" );
            debug( log );
        }

        State<V> state = new State<V>( );
        stack.push( state );

        return state;
    }

    public void reset( State<V> aState ) throws IllegalStateException
    {
        // State does not override equals here, so this checks that aState is the very object on
        // top; for example, after mark A then mark B, reset(A) throws until B is reset.
        if ( ! aState.equals( stack.peek() ) ) throw new IllegalStateException( "Unmatched calls to mark/reset on ResetableMap." );
        stack.pop();

        Iterator<Entry<V>> iter = aState.list.iterator();
        while (iter.hasNext())
        {
            Entry<V> e = iter.next();
            // List.remove(Object) drops the first equal element, which is the recorded one because
            // duplicates are refused; lists emptied this way and their keys stay in the map.
            e.list.remove(e.value);
        }

        Logger log = LogMgr.getClassLogger( ResetableListMap.class );
        if (log.debug)
        {
            log.debug( "Current state of [&1] has been reset to level: &2", name, (stack.size())+"" );
            debug( log );
        }

    }

    public void debug( Logger log )
    {
        log.debug( "Contents of ["+name+"]" );

        log.debug( "Map:" );
        Object key;
        List<V> value;
        int size;
        int i;

        for ( Iterator<K> iter = map.keySet().iterator() ; iter.hasNext() ; )
        {
           key = iter.next();
           value = map.get( key );
           size = value.size();
           log.debug( "   &1 (&2 values):",key.toString(),size+"" );

           for ( Iterator<V> op=value.iterator() ; op.hasNext() ; )
           {
               log.debug( "      &1",op.next().toString() );
           }
        }

        log.debug( "Stack:" );
        i = stack.size();
        size = i;

        Iterator<Entry<V>> iter;

        State<V> state;
        for ( i=0 ; i < size ; i++ )
        {
            state = stack.get(i);
            log.debug( "   Level &1 (&2 values):",(i+1)+"",state.list.size()+"" );

            for (iter=state.list.iterator() ; iter.hasNext() ; )
            {
                log.debug( "      &1",iter.next().value.toString() );
            }
        }
    }

    public String toString()
    {
        return map.toString();
    }
}
