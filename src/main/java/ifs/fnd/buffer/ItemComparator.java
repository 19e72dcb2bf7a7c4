package ifs.fnd.buffer;

/**
 * Ordering of buffer items that may throw, unlike java.util.Comparator.
 */
public interface ItemComparator
{
	/**
	 * Compares two buffer items.
	 * @return A negative integer, zero or a positive integer as the first argument 
	 * is less than, equal to, or greater than the second.
	 */
	public int compare(Item first, Item second) throws Exception;
}
