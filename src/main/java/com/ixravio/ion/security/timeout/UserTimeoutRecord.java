package com.ixravio.ion.security.timeout;

import com.ixravio.ion.gson.IonModel;

import java.io.Serializable;

/**
 * User Timeout data model
 */
public class UserTimeoutRecord extends IonModel implements Serializable {
    /**
     * Fixed so serialized records stay compatible as long as the field layout is unchanged.
     */
    private static final long serialVersionUID = 4135132373770110338L;

    private String userName;
    private String principal;
    /**
     * A boxed Long, so it may be null, for example after the no-argument constructor.
     */
    private Long lastActivityTimestamp;
    private boolean locked;

    /**
     * Constructor without parameters
     */
    public UserTimeoutRecord() {
    }

    /**
     * Constructor with parameters
     *
     * @param userName              - instance to set the value for the user name field
     * @param principal             - instance to set the value for the principal field
     * @param lastActivityTimestamp - instance to set the value for the last activity timestamp field
     * @param locked                - instance to set the value for the isLocked field
     */
    public UserTimeoutRecord(String userName, String principal, Long lastActivityTimestamp, boolean locked) {
        this.userName = userName;
        this.principal = principal;
        this.lastActivityTimestamp = lastActivityTimestamp;
        this.locked = locked;
    }

    /**
     * Constructor with parameters
     *
     * @param userName              - instance to set the value for the user name field
     * @param lastActivityTimestamp - instance to set the value for the last activity timestamp field
     * @param locked                - instance to set the value for the isLocked field
     */
    public UserTimeoutRecord(String userName, Long lastActivityTimestamp, boolean locked) {
        // The principal stays null with this constructor.
        this.userName = userName;
        this.lastActivityTimestamp = lastActivityTimestamp;
        this.locked = locked;
    }

    /**
     * Constructor with parameters
     *
     * @param lastActivityTimestamp - instance to set the value for the last activity timestamp field
     * @param locked                - instance to set the value for the isLocked field
     */
    public UserTimeoutRecord(Long lastActivityTimestamp, boolean locked) {
        // Both the user name and the principal stay null with this constructor.
        this.lastActivityTimestamp = lastActivityTimestamp;
        this.locked = locked;
    }

    /**
     * Getter for the Last Activity Timestamp variable.
     *
     * @return the value of the last activity timestamp variable.
     */
    public Long getLastActivityTimestamp() {
        return lastActivityTimestamp;
    }

    /**
     * Getter for the Principal variable.
     *
     * @return the value of the principal variable.
     */
    public String getPrincipal() {
        return principal;
    }

    /**
     * Getter for the User Name variable.
     *
     * @return the value of the user name variable.
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Checks to see if the instance is locked.
     *
     * @return whether or not the instance is locked
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * Sets a new value to the last Activity Timestamp variable.
     *
     * @param lastActivityTimestamp - instance
     */
    public void setLastActivityTimestamp(Long lastActivityTimestamp) {
        // Accepts null, so callers reading the timestamp must handle a null value.
        this.lastActivityTimestamp = lastActivityTimestamp;
    }

    /**
     * Sets a new value for the locked instance variable.
     *
     * @param locked - instance to set for the locked variable.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
