/*
 * Holds a metro area with nested child areas.
 */
package com.drarolia.consumer.data;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class ZeelMetroArea implements Serializable {
    public int id;
    public String name;
    int parent_id;

    public List<ZeelMetroArea> children = Lists.newArrayList();

    @Override
    public int hashCode() {
        // Equality and hash both use only id, so areas with the same id match in sets and maps
        // whatever their names or children.
        return id;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ZeelMetroArea)) {
            return false;
        }

        return id == ((ZeelMetroArea) other).id;
    }
}
