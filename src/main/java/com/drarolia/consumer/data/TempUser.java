/*
 * Holds an integer id and a token string.
 */
package com.drarolia.consumer.data;

import java.io.Serializable;

public class TempUser implements Serializable {
    public int id;
    public String token;
}
