/*
 * Gson exclusion strategy keyed on a field annotation: any field carrying Exclude is skipped, and
 * shouldSkipClass returns false for every class.
 */
package com.meldelix.sdk.sync.net;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Leaves the fields marked with Exclude out of what Gson writes and reads.
 */
public class SerializedExclusion implements ExclusionStrategy {

    /**
     * RUNTIME retention is required, because shouldSkipField looks the annotation up by reflection
     * while Gson runs.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Exclude {
    }

    @Override
    public boolean shouldSkipField(FieldAttributes field) {
        return field.getAnnotation(Exclude.class) != null;
    }

    @Override
    public boolean shouldSkipClass(Class<?> type) {
        return false;
    }
}
