/*
 * Contract for enum constants carrying a bit index, reverse lookup and type.
 */
package ifs.fnd.capability;

public interface Capability<T extends Enum<T> & Capability<T>> {

    int getBitIndex();

    T lookup(int index);

    Class<T> getType();

    T getEnum();
}
