/*
 * Provides a last-in, first-out stack over an ArrayList whose last element is the top, so push,
 * pop and peek work at the end and get(0) returns the bottom.
 */
package ifs.fnd.util;

import java.util.ArrayList;
import java.util.EmptyStackException;

public class SimpleStack<E>
{
    private ArrayList<E> arr = new ArrayList<E>();

    public E push( E item )
    {
        arr.add( item );
        return item;
    }

    public E pop()
    {
        int len = arr.size();
        E obj = peek();
        arr.remove( len-1 );
        return obj;
    }

    public E peek()
    {
        int len = arr.size();
        if (len==0)
        {
            throw new EmptyStackException();
        }
        return arr.get(len-1);
    }

    public boolean empty()
    {
        return arr.isEmpty();
    }

    public int search( Object o )
    {
        // Returns the 1-based distance from the top of the nearest match: for [a, b, c], search(c)
        // is 1 and search(a) is 3, and a missing item gives -1.
        int i = arr.lastIndexOf(o);

        if (i>=0)
            return arr.size()-i;
        else
            return -1;
    }

    public int size()
    {
        return arr.size();
    }

    public E get(int index)
    {
        return arr.get(index);
    }

    public String toString()
    {
        return arr.toString();
    }

}
