package ifs.fnd.capability;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

/**
 * Starts with every constant of the given enum as the server side set, then intersects it with
 * each client set.
 */
public abstract class CapabilityManager<T extends Enum<T> & Capability<T>> {

    private final CapabilitySet<T> serverCapabilities;

    public CapabilityManager(Class<T> clazz) {
        serverCapabilities = CapabilitySet.noneOf(clazz);
        addSupportedCapabilities(clazz);
    }

    /** Returns server capabilities as unmodifiable set */
    public Set<T> getServerCapabilities() {
        return Collections.unmodifiableSet(serverCapabilities);
    }

    /** Processes and adds all supported capabilities from given class */
    private void addSupportedCapabilities(Class<T> type) {
        // The server supports every declared constant, so adding a constant to the enum advertises
        // it.
        serverCapabilities.addAll(Arrays.asList(type.getEnumConstants()));
    }

    /** Returns common capabilities between server and client */
    protected CapabilitySet<T> getCommonCapabilities(CapabilitySet<T> clientCapabilities, Class<T> clazz) {
        return CapabilitySet.getIntersection(this.serverCapabilities, clientCapabilities, clazz);
    }

}
