/*
 * Holds an issue id and name in package-private fields, readable only within this package.
 */
package com.drarolia.consumer.data;

import java.io.Serializable;

public class ZeelIssue implements Serializable {
    long id;
    String name;
}
