package com.ixravio.ion.session;

import com.ixravio.ion.gson.IonModel;

import java.util.Collection;
import java.util.Objects;

/**
 * User information.
 */
public final class User extends IonModel {

    private String openId;
    private String globalId;
    private String username;
    private String firstName;
    private String lastName;
    private String idsp;
    private Collection<String> emailAddresses;

    private boolean hasPin;
    private boolean pinServiceDown;
    private boolean exceededMaxAttempts;
    private boolean sharedProvision;

    private User() {
    }

    /**
     * Creates a new User
     *
     * @param openId                a string representing the openId for the user
     * @param username              a string representing the username for the user
     * @param firstName             a string representing the first name for the user
     * @param lastName              a string representing the last name for the user
     * @param emails                a collection of strings representing the email address
     *                              associated with the user
     * @param hasPin                a boolean value indicating whether the user has PIN
     *                              set or not
     * @param hasExceededMaxAttempts a boolean value indicating whether the user has exceeded the max number of PIN
     *                              attempts, resulting in a need to reset security questions
     * @param idsp                  a string representing the IDSP for the user
     * @return                      a new User
     */
    public static User newUser(final String openId, final String username,
                        final String firstName, final String lastName, final Collection<String> emails,
                        final boolean hasPin, final boolean hasExceededMaxAttempts, final String idsp) {

        // pinServiceDown, sharedProvision and the other unset flags start false.
        User response = new User();

        response.openId = openId;
        // globalId starts as a copy of openId. It changes only through setGlobalId and does not
        // follow later setOpenId calls.
        response.globalId = openId;
        response.username = username;
        response.firstName = firstName;
        response.lastName = lastName;
        // Stored by reference, so changes the caller makes to the collection later also show here.
        response.emailAddresses = emails;
        response.hasPin = hasPin;
        response.exceededMaxAttempts = hasExceededMaxAttempts;
        response.idsp = idsp;

        return response;
    }

    /**
     * Equality uses hasPin, emailAddresses, firstName, lastName, openId, idsp, globalId and
     * username. pinServiceDown, exceededMaxAttempts and sharedProvision take no part in it.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        User that = (User) o;

        if (hasPin != that.hasPin) {
            return false;
        }

        if (!Objects.equals(emailAddresses, that.emailAddresses)) {
            return false;
        }

        if (!Objects.equals(firstName, that.firstName)) {
            return false;
        }

        if (!Objects.equals(lastName, that.lastName)) {
            return false;
        }

        if (!Objects.equals(openId, that.openId)) {
            return false;
        }

        if (!Objects.equals(idsp, that.idsp)) {
            return false;
        }

        if (!Objects.equals(globalId, that.globalId)) {
            return false;
        }

        return Objects.equals(username, that.username);
    }

    /**
     * Uses the same fields as equals, so equal users share a hash. Each field shifts the total by
     * 31, with null as 0 and hasPin as 1 or 0.
     */
    @Override
    public int hashCode() {
        int result = openId != null ? openId.hashCode() : 0;
        result = 31 * result + (globalId != null ? globalId.hashCode() : 0);
        result = 31 * result + (username != null ? username.hashCode() : 0);
        result = 31 * result + (firstName != null ? firstName.hashCode() : 0);
        result = 31 * result + (lastName != null ? lastName.hashCode() : 0);
        result = 31 * result + (idsp != null ? idsp.hashCode() : 0);
        result = 31 * result + (emailAddresses != null ? emailAddresses.hashCode() : 0);
        result = 31 * result + (hasPin ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "User{" +
                "openId='" + openId + "'" +
                "globalId='" + globalId + '\'' +
                ", username='" + username + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", emails=" + emailAddresses +
                ", hasPin=" + hasPin +
                ", idsp='" + idsp + '\'' +
                '}';
    }

    public Collection<String> getEmailAddresses() {
        return emailAddresses;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getGlobalId() {
        return globalId;
    }

    public String getIdsp() {
        return idsp;
    }

    public String getLastName() {
        return lastName;
    }

    public String getOpenId() {
        return openId;
    }

    public String getUsername() {
        return username;
    }

    public boolean hasExceededMaxAttempts() {
        return exceededMaxAttempts;
    }

    public boolean hasPin() {
        return hasPin;
    }

    public boolean isPinServiceDown() {
        return pinServiceDown;
    }

    public boolean isSharedProvision() {
        return sharedProvision;
    }

    public void setGlobalId(String globalId) {
        this.globalId = globalId;
    }

    public void setHasExceededMaxAttempts(boolean hasExceededMaxAttempts) {
        this.exceededMaxAttempts = hasExceededMaxAttempts;
    }

    /**
     * Setting the PIN state counts as a successful answer from the PIN service, so pinServiceDown
     * is reset to false. Calling setPinServiceDown after this call is the only way to keep the
     * flag true.
     */
    public void setHasPin(boolean hasPin) {
        this.hasPin = hasPin;
        this.pinServiceDown = false;
    }

    public void setIdsp(String idsp) {
        this.idsp = idsp;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setPinServiceDown(boolean pinServiceDown) {
        this.pinServiceDown = pinServiceDown;
    }

    /**
     * The setter name says badge, but it writes sharedProvision, which isSharedProvision reads.
     */
    public void setSharedBadge(boolean sharedProvision) {
        this.sharedProvision = sharedProvision;
    }

}
