/*
 * Lists five build modes; their declaration order sets each constant's ordinal.
 */
package com.drarolia.consumer.data;

public enum ZeelBuildMode {
    LIVE,
    DEVELOPMENT,
    STAGING,
    QA,
    CUSTOM
}
