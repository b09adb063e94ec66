/*
 * Booking request: service type, duration, person, three need flags, client notes and a gender
 * preference.
 */
package com.drarolia.consumer.data;

import java.io.Serializable;

public class ZeelAppointmentOrder implements Serializable {
    public ZeelServiceType service;
    public int duration;
    public ZeelPerson person;
    public boolean relaxation;
    public boolean soreness;
    public boolean injury;
    public String notes; // client notes
    public GenderPreference genderPreference;
}
