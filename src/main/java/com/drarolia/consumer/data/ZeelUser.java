/*
 * A user account record filled from the server, with helpers that read verification flags, build a
 * ZeelPerson for booking on the user's own behalf, and copy one user's state into another.
 * Identity rests on the id alone: equals and hashCode both use it, so two instances with the same
 * id but different names compare equal and collide in hash sets.
 */
package com.drarolia.consumer.data;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Represent a Zeel user.
 */
public class ZeelUser implements Serializable {

    protected double credit;
    public int id;
    public String fname;
    public String lname;
    public String state_code;
    public String email;
    public String mobile;
    public String personal_notes;
    public String to_verify_identity_use;
    public int identity_verified;
    public int mobile_confirm;
    public boolean zeelot;
    public double table_credit;
    public double chair_credit;
    public LocalDate next_expected_zeelot_charge_date;
    public ZeelUserStats stats = new ZeelUserStats();
    public List<ZeelPromotion> promotions = Lists.newArrayList();
    public String uid;
    public boolean beta;

    public String getFullName() {
        return (Strings.nullToEmpty(fname) + " " + Strings.nullToEmpty(lname)).trim();
    }

    public boolean hasEmailAddress() {
        return !Strings.isNullOrEmpty(email);
    }

    public boolean hasPhone() {
        return !Strings.isNullOrEmpty(mobile);
    }

    /**
     * The server sends these flags as ints, and only exactly 1 means verified; 0, 2 or a negative
     * value all read as not verified.
     */
    public boolean isIdentityVerified() {
        return identity_verified == 1;
    }

    public boolean isMobileVerified() {
        return mobile_confirm == 1;
    }

    /**
     * Copies the attributes of the user passed in, to this user.
     *
     * @param anotherUser the user to copy from
     */
    public void copyFrom(ZeelUser anotherUser) {
        // Copies every field except uid; stats and promotions are assigned by reference, so later
        // changes to either user's list or stats show in both. A null argument throws
        // NullPointerException.
        id = anotherUser.id;
        fname = anotherUser.fname;
        lname = anotherUser.lname;
        mobile = anotherUser.mobile;
        email = anotherUser.email;
        mobile_confirm = anotherUser.mobile_confirm;
        identity_verified = anotherUser.identity_verified;
        to_verify_identity_use = anotherUser.to_verify_identity_use;
        zeelot = anotherUser.zeelot;
        credit = anotherUser.credit;
        table_credit = anotherUser.table_credit;
        chair_credit = anotherUser.chair_credit;
        stats = anotherUser.stats;
        state_code = anotherUser.state_code;
        beta = anotherUser.beta;
        promotions = anotherUser.promotions;
        next_expected_zeelot_charge_date = anotherUser.next_expected_zeelot_charge_date;
        personal_notes = anotherUser.personal_notes;
    }

    public ZeelPerson toPerson() {
        ZeelPerson me = new ZeelPerson();
        // -1 is the id ZeelPerson.isMe checks for; mobile and gender stay null. A null or empty
        // fname becomes "Myself", so getFullName gives "Myself" when lname is also null.
        me.id = -1;
        me.fname = Strings.isNullOrEmpty(fname) ? "Myself" : fname;
        me.lname = lname;
        me.personal_notes = personal_notes;
        return me;
    }

    public boolean useJumio() {
        // Literal first, so a null to_verify_identity_use returns false instead of throwing.
        return "jumio".equals(to_verify_identity_use);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null, and lets a ZeelTherapist equal a ZeelUser with the same
        // id.
        if (!(obj instanceof ZeelUser)) {
            return false;
        } else {
            ZeelUser asShepherd = (ZeelUser) obj;
            return asShepherd.id == id;
        }
    }

    @Override
    public int hashCode() {
        return id;
    }

    public boolean isZeelotMember() {
        return zeelot;
    }

    public boolean isBetaMember() {
        return beta;
    }

    public double getCredit() {
        return credit;
    }

    public void setCredit(double credit) {
        this.credit = credit;
    }
}
