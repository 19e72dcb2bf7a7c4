/*
 * Holds a set of capability enum constants and converts it to and from BitSet and byte-array form
 * through each constant's bit index. toBitSet sets one bit per member. fromBitSet maps each set
 * bit back through the enum's lookup and drops bits with no match. An intersection ANDs two bit
 * sets and rebuilds a set, so only capabilities whose bit index the enum knows survive.
 */
package ifs.fnd.capability;

import ifs.fnd.util.BitSetUtil;

import java.util.AbstractSet;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.Iterator;

public class CapabilitySet<T extends Enum<T> & Capability<T>> extends AbstractSet<T> {

    /**
     * Backing store; the AbstractSet behaviour, such as contains and equals, works through the
     * iterator and size below.
     */
    private final EnumSet<T> capabilities;

    private CapabilitySet(Class<T> clazz) {
        capabilities = EnumSet.noneOf(clazz);
    }

    /** Converts this capability set into BitSet object */
    public BitSet toBitSet() {
        BitSet bitSet = new BitSet();
        for (Capability<T> c : capabilities) {
            bitSet.set(c.getBitIndex());
        }
        return bitSet;
    }

    /** Creates a CapabilitySet from given BitSet */
    public static <T extends Enum<T> & Capability<T>> CapabilitySet<T> fromBitSet(BitSet bitSet, Class<T> clazz) {
        CapabilitySet<T> set = new CapabilitySet<>(clazz);
        // length() is one past the highest set bit, so an empty BitSet gives an empty set.
        for (int i = 0; i < bitSet.length(); i++) {
            if (bitSet.get(i)) {
                // The lookup is reached through the first enum constant, so clazz must declare at
                // least one constant; an index the lookup maps to null is skipped.
                T capability = clazz.getEnumConstants()[0].getEnum().lookup(i);
                if (capability != null) {
                    set.add(capability);
                }
            }
        }
        return set;
    }

    /** Returns the intersections of the two capability sets; Bitwise AND operation */
    public static <T extends Enum<T> & Capability<T>> CapabilitySet<T> getIntersection(CapabilitySet<T> set1,
            CapabilitySet<T> set2, Class<T> clazz) {
        // Example: set1 has bits {0,3} and set2 has bits {3,5}; the AND leaves {3}, which
        // fromBitSet turns back into the single matching constant.
        BitSet newSet = set1.toBitSet();
        newSet.and(set2.toBitSet());
        return fromBitSet(newSet, clazz);
    }

    /** Creates a capability set containing given capabilities */
    @SafeVarargs
    public static <T extends Enum<T> & Capability<T>> CapabilitySet<T> of(T first, T... rest) {
        // The element type comes from first, so at least one capability is required; each further
        // one is added through its getEnum.
        CapabilitySet<T> set = CapabilitySet.noneOf(first.getType());
        set.add(first);
        for (T c : rest) {
            set.add(c.getEnum());
        }
        return set;
    }

    /** Creates an empty capability set */
    public static <T extends Enum<T> & Capability<T>> CapabilitySet<T> noneOf(Class<T> clazz) {
        return new CapabilitySet<>(clazz);
    }

    /** Returns byte array converted from this capability set */
    public byte[] toByteArray() {
        // The byte layout is whatever BitSetUtil produces; fromByteArray reverses it through
        // BitSetUtil.toBitSet.
        BitSet bitSet = toBitSet();
        return BitSetUtil.toByteArray(bitSet);
    }

    /** Converts given byte array to capability set */
    public static <T extends Enum<T> & Capability<T>> CapabilitySet<T> fromByteArray(byte[] array, Class<T> clazz) {
        return fromBitSet(BitSetUtil.toBitSet(array), clazz);
    }

    @Override
    public boolean add(T c) {
        return capabilities.add(c);
    }

    @Override
    public Iterator<T> iterator() {
        return capabilities.iterator();
    }

    @Override
    public int size() {
        return capabilities.size();
    }

    @Override
    public String toString() {
        return capabilities.toString();
    }
}
