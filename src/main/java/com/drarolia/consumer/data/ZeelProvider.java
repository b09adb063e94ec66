/*
 * Carries only a provider's numeric id and has no behaviour.
 */
package com.drarolia.consumer.data;

import java.io.Serializable;

public class ZeelProvider implements Serializable {
    public long id;
}
