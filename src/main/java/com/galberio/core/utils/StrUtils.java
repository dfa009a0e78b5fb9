/*
 * Generic string helpers: parse a comma-separated string into values of T through T's static
 * valueOf(String), and join a list back into one string with a separator.
 */
package com.galberio.core.utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class StrUtils<T> {

    public StrUtils() {

    }

    public List<T> commaSeparatedStrToList(String commaStr, Class<T> cls) throws Exception {
        String[] split = commaStr.split(",");
        List<T> list = new ArrayList<T>();

        // Fails with NoSuchMethodException if cls declares no valueOf(String). Items are not
        // trimmed: with Integer, "1,2" gives [1, 2], but "1, 2" passes " 2" to valueOf, which
        // throws.
        Method method = cls.getDeclaredMethod("valueOf", new Class[]{String.class});

        for (int i = 0; i < split.length; i++) {
            list.add((T) method.invoke(null, split[i]));
        }

        return list;
    }

    public String split(List<T> list, String separator) {
        String str = "";
        for (T val : list) {
            str += val + separator;
        }

        // Drops the trailing separator. An empty list gives an empty string.
        return list.isEmpty() ? str : str.substring(0, str.length() - separator.length());
    }
}
