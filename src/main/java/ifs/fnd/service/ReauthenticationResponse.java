/*
 * Holds a reauthentication reply and moves its four fields to and from a Buffer or a Message under
 * the keys USERNAME, PASSWORD, USER_COMMENT and GATE_ID. The two save methods write only the
 * fields that are not null. The two load methods set every field and leave null for any key that
 * is missing.
 */
package ifs.fnd.service;

import ifs.fnd.buffer.Buffer;
import ifs.fnd.buffer.Bufferable;
import ifs.fnd.util.Message;

/**
 * Container of reauthentication data object: username, password, userComment, gateId
 */
public class ReauthenticationResponse implements Bufferable
{
    private String username;
    private String password;
    private String userComment;
    private String gateId;

    public ReauthenticationResponse() {
    }

    /**
     * The uComment argument is stored in userComment.
     */
    public ReauthenticationResponse(String username, String password, String uComment, String gateId) {
        this.username =username;
        this.password = password;
        this.userComment = uComment;
        this.gateId = gateId;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getUserComment() {
        return userComment;
    }

    public String getGateId() {
        return gateId;
    }

    @Override
    public String toString() {
        // Prints *** in place of a set password and null for an unset one, so logging the object
        // does not reveal the password. The comment is labelled uComment here, though it is saved
        // under the key USER_COMMENT.
        return "ReauthenticationResponse{" +
                "username=" + username +
                ", password=" + (password == null ? null : "***") +
                ", uComment=" + userComment +
                ", gateId=" + gateId +
                '}';
    }

    /**
     * Each null field is skipped, so a response built with only a username writes one USERNAME
     * item.
     */
    public void save(Buffer buf) {
        if (this.username != null) {
            buf.setItem("USERNAME", this.username);
        }
        if (this.password != null) {
            buf.setItem("PASSWORD", this.password);
        }
        if (this.userComment != null) {
            buf.setItem("USER_COMMENT", this.userComment);
        }
        if (this.gateId != null) {
            buf.setItem("GATE_ID", this.gateId);
        }
    }

    /**
     * Overwrites all four fields. A key missing from the buffer resets its field to null rather
     * than keeping the old value.
     */
    public void load(Buffer buf) {
        this.username = buf.getString("USERNAME", null);
        this.password = buf.getString("PASSWORD", null);
        this.userComment = buf.getString("USER_COMMENT", null);
        this.gateId = buf.getString("GATE_ID", null);
    }

    /**
     * Applies the same skip-null rule as the Buffer version, with Message attributes in place of
     * items.
     */
    public void save(Message msg) {
        if (this.username != null) {
            msg.setAttribute("USERNAME", this.username);
        }
        if (this.password != null) {
            msg.setAttribute("PASSWORD", this.password);
        }
        if (this.userComment != null) {
            msg.setAttribute("USER_COMMENT", this.userComment);
        }
        if (this.gateId != null) {
            msg.setAttribute("GATE_ID", this.gateId);
        }
    }

    /**
     * Each missing attribute yields null, which mirrors save leaving that attribute out.
     */
    public void load(Message msg) {
        this.username = msg.findAttribute("USERNAME", (String)null);
        this.password = msg.findAttribute("PASSWORD", (String)null);
        this.userComment = msg.findAttribute("USER_COMMENT", (String)null);
        this.gateId = msg.findAttribute("GATE_ID", (String)null);
    }
}
