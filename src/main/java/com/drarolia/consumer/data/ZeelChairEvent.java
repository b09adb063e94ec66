/*
 * Holds a chair event's client, location and booking ids with its title, image and scheduled time.
 */
package com.drarolia.consumer.data;

import java.io.Serializable;

public class ZeelChairEvent implements Serializable {
    public int client_id;
    public int location_id;
    public String title;
    public String image;
    public ZeelChairEventTime time;
    public int client_booking_id;
}
