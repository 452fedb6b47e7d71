package com.lorridor.utils;

/**
 * Marks a field whose value is never null.
 */
public @interface NonNull {
}
