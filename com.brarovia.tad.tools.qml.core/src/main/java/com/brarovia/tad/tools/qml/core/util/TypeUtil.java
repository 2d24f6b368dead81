package com.brarovia.tad.tools.qml.core.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Small helpers for strings and collections.
 */
public class TypeUtil {

    private TypeUtil() {
    }

    /**
     * @return true if the string is null or has no characters
     */
    public static boolean isEmptyOrNull(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Returns an unmodifiable copy of the list. Each element is cast to the type, so an element of
     * another type fails here rather than later.
     */
    public static <T> List<T> immutableList(List<? extends T> list, Class<T> type) {
        List<T> copy = new ArrayList<T>(list.size());
        for (T element : list) {
            copy.add(type.cast(element));
        }
        return Collections.unmodifiableList(copy);
    }
}
