/*
 * Carries a username and a gate id, and copies them to and from either a Buffer or a Message under
 * the keys USERNAME and GATE_ID.
 */
package ifs.fnd.service;

import ifs.fnd.buffer.Buffer;
import ifs.fnd.buffer.Bufferable;
import ifs.fnd.util.Message;

/**
 * Data object with username, gate id fields.
 */
public class ReauthenticationRequest
        implements Bufferable {
    private String username;
    private String gateId;

    /**
     * Both fields stay null until a load method fills them.
     */
    public ReauthenticationRequest() {
    }

    public ReauthenticationRequest(String username, String gateId) {
        this.username = username;
        this.gateId = gateId;
    }

    public String getUsername() {
        return username;
    }

    public String getGateId() {
        return gateId;
    }

    @Override
    public String toString() {
        return "ReauthenticationRequest{" +
                "username=" + username +
                ", gateId=" + gateId +
                '}';
    }

    public void save(Buffer buf) {
        // Null fields are not written at all, so the target gets no item for them.
        if (this.username != null) {
            buf.setItem("USERNAME", this.username);
        }
        if (this.gateId != null) {
            buf.setItem("GATE_ID", this.gateId);
        }
    }

    public void load(Buffer buf) {
        // Passes null as the default, so a missing key sets the field to null. Any earlier value
        // is replaced, and a null field that went through save comes back as null.
        this.username = buf.getString("USERNAME", null);
        this.gateId = buf.getString("GATE_ID", null);
    }

    /**
     * Follows the same skip-null rule as the Buffer version.
     */
    public void save(Message msg) {
        if (this.username != null) {
            msg.setAttribute("USERNAME", this.username);
        }
        if (this.gateId != null) {
            msg.setAttribute("GATE_ID", this.gateId);
        }
    }

    public void load(Message msg) {
        this.username = msg.findAttribute("USERNAME", (String)null);
        this.gateId = msg.findAttribute("GATE_ID", (String)null);
    }
}
