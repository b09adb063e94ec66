// Stand-in for Instabug's Mapper (instabug-core): turns one value into another.
package com.instabug.library.map;

public interface Mapper<FROM, TO> {
    TO map(FROM from);
}
