/*
 * A therapist profile: every user field plus rating, review excerpt, licensing, specialty and
 * picture fields, all as plain public data.
 */
package com.drarolia.consumer.data;

import java.io.Serializable;

import org.joda.time.LocalDate;

/**
 * Object representing therapists.
 */
public class ZeelTherapist extends ZeelUser implements Serializable {

    public String sender;
    /**
     * Starts at -1 until assigned, unlike the other int fields here, which start at 0, so -1 marks
     * a rating that was never set.
     */
    public int rating = -1;
    public String excerpt;

    public String last_booked;

    /**
     * Date when the therapist was last booked.
     */
    public LocalDate last_booked_date;

    public String sex;

    public String specialty;

    public String zip;

    public String employers;

    public String license_number;

    public String mems;

    public String member_entourage_level;

    public String profile_pic;

    /**
     * Small URL for the therapist's picture.
     */
    public String profile_pic_small_path;

    public String specialized_training;

    public int current_terms_accepted;

    public boolean availability_enabled;

    /**
     * Returns the full-size profile_pic, not profile_pic_small_path.
     */
    public String getAvatar() {
        return profile_pic;
    }

}
