/*
 * Describes a client with its locations and copy, and classifies it as in-home or chair from its
 * status flag and two fixed client ids; it also supplies the client entries that a booking merges
 * into its analytics map.
 */
package com.drarolia.consumer.data;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.drarolia.api.ZeelPriceItem;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ZeelClient implements Serializable {
    public static final long ZEELOT_CLIENT_ID = 21;
    public static final long ZEEL_CLIENT_ID = 8;
    public String name;
    public String logo;

    public String description;
    public long id;

    public List<ZeelAddress> locations = Lists.newArrayList();
    public List<ClientCopy> app_info_list_json = Lists.newArrayList();
    public ClientStatus status;

    public boolean isChairClient() {
        // A client is a chair client only when its id matches neither constant and it is not
        // in-home, so an in-home client is never a chair client.
        return id != ZEEL_CLIENT_ID && id != ZEELOT_CLIENT_ID && !isInHomeClient();
    }

    public boolean isInHomeClient() {
        // Null-safe read of the Boolean flag: a missing status or a missing flag counts as false.
        return status != null && status.choose_time_range != null && status.choose_time_range;
    }

    /**
     * Returns the name of the first price item at the first location, or null when there are no
     * locations or that location has no items.
     */
    public String getTitle() {
        if (locations.isEmpty()) {
            return null;
        }

        ZeelAddress location = locations.get(0);
        if (location.items.isEmpty()) {
            return null;
        }

        ZeelPriceItem result = location.items.get(0);
        return result.name;
    }

    public static class ClientCopy implements Serializable {
        public String description;
        public String title;
    }

    public static class ClientStatus implements Serializable {
        public Boolean choose_time_range;
    }

    public Map<String, Object> getAnalyticsProperties() {
        ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
        if (name != null) {
            builder.put("Client Name", name);
        }

        // The default id of 0 is left out, as is any negative id.
        if (id > 0) {
            builder.put("Client Identifier", id);
        }
        return builder.build();
    }
}
