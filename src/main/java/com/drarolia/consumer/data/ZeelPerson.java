package com.drarolia.consumer.data;

import com.google.common.base.Strings;

import java.io.Serializable;

/**
 * Any person for whom a booking can be made. It is either ZeelUser or someone else. It's a superset of ZeelUser,
 * {@code id == -1} if it's ZeelUser.
 */
public class ZeelPerson implements Serializable {

    /**
     * Id of the person for whom the booking is made. It is -1 for the current user and -2 for a guest.
     */
    public int id;
    public String fname;
    public String lname;
    public String mobile;
    public String gender;
    /**
     * String name of the relation
     */
    public String relationship;

    /**
     * Notes for special handling
     */
    public String personal_notes;

    public String nickname;

    /**
     * Returns a new instance each call with id -2, so isGuest() holds; lname is empty rather than
     * null so getFullName() yields just "Guest".
     */
    public static ZeelPerson guest() {
        ZeelPerson guest = new ZeelPerson();
        guest.id = -2;
        guest.nickname = "Guest";
        guest.fname = "Guest";
        guest.lname = "";
        return guest;
    }

    public boolean isMe() {
        return id == -1;
    }

    public boolean isGuest() {
        return id == -2;
    }

    /**
     * Matches by first letter only, case-insensitive, so "M", "male" and "Man" all count; null
     * gender is neither male nor female.
     */
    public boolean isMale() {
        return gender != null && gender.toLowerCase().startsWith("m");
    }

    public boolean isFemale() {
        return gender != null && gender.toLowerCase().startsWith("f");
    }

    /**
     * Null parts become empty and the result is trimmed, so fname "Ann" with null lname gives
     * "Ann", not "Ann ".
     */
    public String getFullName() {
        return (Strings.nullToEmpty(fname) + " " + Strings.nullToEmpty(lname)).trim();
    }

    @Override
    public String toString() {
        return "<ZeelPerson " + id + " " + getFullName() + ">";
    }

    /**
     * An empty nickname falls back to the full name, the same as a null one.
     */
    public String getDisplayName() {
        return !Strings.isNullOrEmpty(nickname) ? nickname : getFullName();
    }

}
