/*
 * Extends ZeelUser with gender, person and member ids and a guest flag.
 */
package com.drarolia.consumer.data;

import java.io.Serializable;

public class ZeelCustomer extends ZeelUser implements Serializable {
    public boolean is_male;
    public int person_id;
    public int member_id;
    public boolean guest;
}
