package com.drarolia.consumer.data;

import java.io.Serializable;

/**
 * Javabean for Pet type structure in JACK's JSON response.
 */
public class ZeelPetType implements Serializable {
    /**
     * Constant value for JACK IDs for pets.
     */
    public static final int PET_TYPE_CAT = 1;
    /**
     * Ids sent to and received from the server; changing them breaks matching against server data.
     */
    public static final int PET_TYPE_DOG = 2;
    public static final int PET_TYPE_OTHER = 3;

    public int id;
    public String name;

    /**
     * Only id 3 counts as other; cats and dogs return false.
     */
    public boolean isOtherPet() {
        return id == PET_TYPE_OTHER;
    }

    /**
     * Create a ZeelPetType instance for cats.
     *
     * @return ZeelPetType instance
     */
    public static ZeelPetType cats() {
        ZeelPetType cats = new ZeelPetType();
        cats.id = PET_TYPE_CAT;
        return cats;
    }

    /**
     * Only id is set; name stays null until filled from the server.
     */
    public static ZeelPetType dogs() {
        ZeelPetType dogs = new ZeelPetType();
        dogs.id = PET_TYPE_DOG;
        return dogs;
    }
}
