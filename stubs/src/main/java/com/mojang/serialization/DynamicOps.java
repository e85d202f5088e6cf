/*
 * Stand-in for the host's serialization library, written for this project from its callers alone.
 * Reads and writes one data format (JSON through JsonOps) as numbers, strings, lists and maps.
 */
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T createNumber(Number value);

    T createString(String value);

    T createList(List<T> values);

    T createMap(Map<String, T> fields);

    DataResult<Number> getNumber(T input);

    DataResult<String> getString(T input);

    DataResult<List<T>> getList(T input);

    DataResult<Map<String, T>> getMap(T input);
}
