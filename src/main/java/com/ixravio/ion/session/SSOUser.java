package com.ixravio.ion.session;

import com.ixravio.ion.gson.IonModel;

import java.util.Collection;
import java.util.Objects;

/**
 * SSOUser information.
 */
public final class SSOUser extends IonModel {

    private String firstName;
    private String idsp;
    private String lastName;
    private String openId;
    private String username;
    private String globalId;
    private Collection<SSOAddress> emailAddresses;

    private boolean hasPin;
    private boolean exceededMaxAttempts;
    private boolean sharedProvision;

    private SSOUser() {
    }

    /**
     * Creates a new SSOUser
     *
     * @param openId                a string representing the openId for the user
     * @param username              a string representing the username for the user
     * @param firstName             a string representing the first name for the user
     * @param lastName              a string representing the last name for the user
     * @param emails                a collection of SSOAddress values representing the email addresses
     *                              associated with the user
     * @param hasPin                a boolean value indicating whether the user has PIN
     *                              set or not
     * @param hasExceededMaxAttempts a boolean value indicating whether the user has exceeded the max number of PIN
     *                              attempts, resulting in a need to reset security questions
     * @param idsp                  a string representing the IDSP for the user
     * @return                      a new SSOUser
     */
    public static SSOUser newSSOUser(final String openId, final String username,
                              final String firstName, final String lastName, final Collection<SSOAddress> emails,
                              final boolean hasPin, final boolean hasExceededMaxAttempts, final String idsp) {

        // Fields the factory does not take, such as sharedProvision, start false until a setter
        // changes them.
        SSOUser response = new SSOUser();

        response.openId = openId;
        // globalId starts equal to openId. setOpenId later changes only openId, so the two can
        // diverge, and setGlobalId can also replace it on its own.
        response.globalId = openId;
        response.username = username;
        response.firstName = firstName;
        response.lastName = lastName;
        // The caller's collection is stored by reference, not copied.
        response.emailAddresses = emails;
        response.hasPin = hasPin;
        response.exceededMaxAttempts = hasExceededMaxAttempts;
        response.idsp = idsp;

        return response;
    }

    /**
     * Turns this user into a User. The addresses go through SSOAddress.toStringCollection, and
     * globalId and sharedProvision are set afterwards because newUser does not take them. newUser
     * sets globalId to openId, which setGlobalId then overwrites.
     */
    public User toUser(){
        User user =  User.newUser(this.openId, this.username, this.firstName, this.lastName,
                SSOAddress.toStringCollection(this.emailAddresses), this.hasPin, this.exceededMaxAttempts,
                this.idsp);

        user.setGlobalId(globalId);
        user.setSharedBadge(this.sharedProvision);

        return user;
    }

    /**
     * Equality uses hasPin, emailAddresses, firstName, lastName, openId, idsp, globalId and
     * username. exceededMaxAttempts and sharedProvision take no part in it.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SSOUser that = (SSOUser) o;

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
     * Uses the same fields as equals, so equal users hash alike. Each field shifts the total by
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
        // Prints the label "User" even for SSOUser, and leaves out exceededMaxAttempts and
        // sharedProvision.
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

    public Collection<SSOAddress> getEmailAddresses() {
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

    public boolean isSharedProvision() {
        return sharedProvision;
    }

    public void setGlobalId(String globalId) {
        this.globalId = globalId;
    }

    public void setHasExceededMaxAttempts(boolean hasExceededMaxAttempts) {
        this.exceededMaxAttempts = hasExceededMaxAttempts;
    }

    public void setHasPin(boolean hasPin) {
        this.hasPin = hasPin;
    }

    public void setIdsp(String idsp) {
        this.idsp = idsp;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /**
     * The setter name says badge, but it writes sharedProvision, which isSharedProvision reads.
     */
    public void setSharedBadge(boolean sharedProvision) {
        this.sharedProvision = sharedProvision;
    }

}
