/*
 * Address record with location, pet, parking and access details, plus several formatters that
 * render it as one-line, two-line or multi-line text. The formatters differ in which parts they
 * include and in how they handle null or empty fields: some skip them, others append them anyway.
 * Every pet check goes through one scan of pets by type id. getAnalyticsProperties combines those
 * checks with location fields into an immutable map.
 */
package com.drarolia.consumer.data;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ZeelAddress implements Serializable {
    public String name;
    public String otherPetText;
    public String address1;
    public String address2;
    public String city;
    public String state;
    public String state_short;
    public String country;
    public String zip;
    public String place_id;
    public Object coordinate;
    /**
     * The JSON key is "long", which is a Java keyword, so this Gson annotation maps it onto lng.
     */
    @SerializedName("long")
    public double lng;
    public double lat;
    public int id;
    public Long clientId;
    /**
     * Starts empty so the pet scans work on a new object; those scans iterate it without a null
     * check.
     */
    public List<ZeelPetType> pets = Lists.newArrayList();
    public String pet_text;
    public String address_category_id;
    public ZeelPriceItems items = new ZeelPriceItems();
    public String parking;
    public boolean parking_receipts_allowed;
    public int floor;
    public int table_count;
    public String notes;
    public boolean zeelot;
    public String building_notes;
    public String editable_address;

    public boolean hasParkingFee() {
        return parking_receipts_allowed;
    }

    /**
     * Skips null or empty parts. For example, address1 "1 Main St", city "Austin" and state "TX"
     * give "1 Main St, Austin TX " with a trailing space. Without address1 the result starts with
     * ", ".
     */
    public String shortAddress() {
        StringBuilder sb = new StringBuilder();
        if (address1 != null && !address1.isEmpty()) {
            sb.append(address1);
        }
        if (city != null && !city.isEmpty()) {
            sb.append(", " + city + " ");
        }
        if (state != null && !state.isEmpty()) {
            sb.append(state + " ");
        }
        return sb.toString();
    }

    /**
     * Splits into two lines before the city, for example "1 Main St, Apt 2\nAustin, TX 78701".
     * Uses state_short rather than state, and skips each null or empty part.
     */
    public String shortAddress2Line() {
        StringBuilder sb = new StringBuilder();
        if (address1 != null && !address1.isEmpty()) {
            sb.append(address1);
        }
        if (address2 != null && !address2.isEmpty()) {
            sb.append(", " + address2);
        }
        if (city != null && !city.isEmpty()) {
            sb.append("\n" + city);
        }
        if (state_short != null && !state_short.isEmpty()) {
            sb.append(", " + state_short);
        }
        if (zip != null && !zip.isEmpty()) {
            sb.append(" " + zip);
        }
        return sb.toString();
    }

    /**
     * The name leads only when it is non-null and differs from address1. The city line is always
     * added, so a null city, state or zip prints as "null".
     */
    public String getFriendlyAddressParagraph() {
        StringBuilder sb = new StringBuilder();
        if (name != null && !name.equals(address1)) {
            sb.append(name + "\n");
        }
        if (!Strings.isNullOrEmpty(address1)) {
            sb.append(address1);
        }
        // With address2, the zip shares the city line; without it, the zip goes on its own last
        // line.
        if (!Strings.isNullOrEmpty(address2)) {
            sb.append("\n" + address2);
            sb.append("\n" + city + ", " + state + " " + zip);
        } else {
            sb.append("\n" + city + ", " + state);
            sb.append("\n" + zip);
        }
        return sb.toString();
    }


    /**
     * address1 and address2 are optional, but the last line is always added. With no address
     * fields set, the result is "\nnull, null null".
     */
    public String getAddressParagraph() {
        StringBuilder sb = new StringBuilder();
        if (!Strings.isNullOrEmpty(address1)) {
            sb.append(address1);
        }
        if (!Strings.isNullOrEmpty(address2)) {
            sb.append("\n" + address2);
        }
        sb.append("\n" + city + ", " + state + " " + zip);
        return sb.toString();
    }

    /**
     * Checks every part for null or empty except zip, which is appended as is, so a null zip
     * prints as "null".
     */
    public String getMultiLineAddressParagraph() {
        StringBuilder sb = new StringBuilder();
        if (!Strings.isNullOrEmpty(name)) {
            sb.append(name + "\n");
        }
        if (!Strings.isNullOrEmpty(address1)) {
            sb.append(address1);
        }
        if (!Strings.isNullOrEmpty(address2)) {
            sb.append(", " + address2);
        }
        // Adds a line break only if a street line was written, so the city does not sit under an
        // empty line.
        if (!Strings.isNullOrEmpty(address1) || !Strings.isNullOrEmpty(address2)) {
            sb.append("\n");
        }
        if (!Strings.isNullOrEmpty(city)) {
            sb.append(city + ", ");
        }
        if (!Strings.isNullOrEmpty(state)) {
            sb.append(state + " ");
        }
        sb.append(zip);
        return sb.toString();
    }

    /**
     * Builds a short phrase from floor and table_count. For example, floor 3 and table_count 2
     * give "3-flight walk-up, 2 tables", and table_count 1 gives "has table". Zero or negative
     * values add nothing, which can leave "".
     */
    public String getLocationDetails() {
            List<String> pieces = Lists.newArrayList();
        if (floor > 0) {
            pieces.add(floor + "-flight walk-up");
        }
        if (table_count > 1) {
            pieces.add(table_count + " tables");
        } else if (table_count == 1) {
            pieces.add("has table");
        }
        // This local notes hides the notes field inside this method.
        String notes = Joiner.on(", ").join(pieces);
        // Capitalizes only the first character, so "has table" becomes "Has table". The length
        // check keeps substring away from an empty string.
        if (notes.length() > 0) {
            notes = notes.substring(0, 1).toUpperCase() + notes.substring(1);
        }
        return notes;
    }

    /**
     * One line joined with spaces and a comma, skipping null or empty parts, for example "1 Main
     * St Apt 2, Austin TX 78701".
     */
    public String getFullAddressString() {
        StringBuilder sb = new StringBuilder();
        if (!Strings.isNullOrEmpty(address1)) {
            sb.append(address1);
        }
        if (!Strings.isNullOrEmpty(address2)) {
            sb.append(" " + address2);
        }
        if (!Strings.isNullOrEmpty(city)) {
            sb.append(", " + city);
        }
        if (!Strings.isNullOrEmpty(state)) {
            sb.append(" " + state);
        }
        if (!Strings.isNullOrEmpty(zip)) {
            sb.append(" " + zip);
        }
        return sb.toString();
    }

    /**
     * Collects pet type ids in list order, keeping duplicates.
     */
    public List<Integer> getPetTypeIds() {
        List<Integer> ids = Lists.newArrayList();
        for (ZeelPetType petType : pets) {
            ids.add(petType.id);
        }
        return ids;
    }


    /**
     * Each check passes a fixed type id to hasPetsOfType: 3 here, 2 for dogs, 1 for cats.
     */
    public boolean hasOtherPet() {
        return hasPetsOfType(3);
    }

    public boolean hasDogs() {
        return hasPetsOfType(2);
    }

    public boolean hasCats() {
        return hasPetsOfType(1);
    }

    /**
     * Returns true at the first pet with the id, and false for an empty list.
     */
    private boolean hasPetsOfType(int id) {
        for (ZeelPetType petType : pets) {
            if (petType.id == id) {
                return true;
            }
        }
        return false;
    }

    private boolean hasPets() {
        return !pets.isEmpty();
    }

    /**
     * Compares the category id as a string, so only exactly "1" counts and a null id gives false.
     */
    public boolean isHotel() {
        return "1".equals(address_category_id);
    }


    /**
     * ImmutableMap.Builder rejects null values, so the three text fields are added only when they
     * are non-empty. The remaining entries are primitives or booleans and are always present.
     */
    public Map<String, Object> getAnalyticsProperties() {
        ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
        if (!Strings.isNullOrEmpty(city)) {
            builder.put("Address City", city);
        }
        if (!Strings.isNullOrEmpty(state)) {
            builder.put("Address State", state);
        }
        if (!Strings.isNullOrEmpty(zip)) {
            builder.put("Address Zip", zip);
        }

        builder.put("Address Has Dogs", hasDogs());
        builder.put("Address Has Cats", hasCats());
        builder.put("Address Has OtherPets", hasOtherPet());
        builder.put("Address Has Pets", hasPets());

        builder.put("Address Table Count", table_count);
        builder.put("Address Floors", floor);
        // Reports only whether notes exist, not their text.
        builder.put("Address Notes", !Strings.isNullOrEmpty(notes));
        builder.put("Address Is Zeelot", zeelot);
        return builder.build();
    }
}
