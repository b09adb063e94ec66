/*
 * Holds a provider entry with rank, level and messaging flags.
 */
package com.drarolia.consumer.data;

import java.io.Serializable;

public class ZeelEntourageMember implements Serializable {
    public String type;
    public ZeelTherapist provider;
    public int rank;
    public long id;
    public boolean unread_texts;
    public String type_id;
    public String sender;
    public String level;
    public boolean availability_enabled;

    public ProviderPriority getProviderLevel() {
        // Maps level to the ProviderPriority constant of the same upper-cased name; valueOf throws
        // when none matches.
        return ProviderPriority.valueOf(level.toUpperCase());
    }
}
