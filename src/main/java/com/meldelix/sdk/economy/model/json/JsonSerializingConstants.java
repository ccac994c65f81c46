package com.meldelix.sdk.economy.model.json;

/**
 * Marks the models that serialize to JSON; their keys are written where they are used.
 */
public interface JsonSerializingConstants {
}
