/*
 * Stand-in for the data grid platform's serialization helpers (the platform is served by no
 * registry). Every value may be null; a size of -1 marks a null collection.
 */
package com.mileren.internal.io;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IOUtils {

    public static void writeString(ObjectOutput out, String s) throws IOException {
        out.writeObject(s);
    }

    public static String readString(ObjectInput in) throws IOException, ClassNotFoundException {
        return (String) in.readObject();
    }

    public static void writeObject(ObjectOutput out, Object o) throws IOException {
        out.writeObject(o);
    }

    @SuppressWarnings("unchecked")
    public static <T> T readObject(ObjectInput in) throws IOException, ClassNotFoundException {
        return (T) in.readObject();
    }

    public static void writeInt(ObjectOutput out, int value) throws IOException {
        out.writeInt(value);
    }

    public static int readInt(ObjectInput in) throws IOException {
        return in.readInt();
    }

    public static void writeStringArray(ObjectOutput out, String[] array) throws IOException {
        out.writeObject(array);
    }

    public static String[] readStringArray(ObjectInput in) throws IOException, ClassNotFoundException {
        return (String[]) in.readObject();
    }

    public static void writeListString(ObjectOutput out, List<String> list) throws IOException {
        out.writeInt(list == null ? -1 : list.size());
        if (list != null) {
            for (String s : list) {
                writeString(out, s);
            }
        }
    }

    public static List<String> readListString(ObjectInput in) throws IOException, ClassNotFoundException {
        int size = in.readInt();
        if (size < 0) {
            return null;
        }
        List<String> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            list.add(readString(in));
        }
        return list;
    }

    public static void writeMapStringObject(ObjectOutput out, Map<String, Object> map) throws IOException {
        out.writeInt(map == null ? -1 : map.size());
        if (map != null) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                writeString(out, entry.getKey());
                writeObject(out, entry.getValue());
            }
        }
    }

    public static Map<String, Object> readMapStringObject(ObjectInput in) throws IOException, ClassNotFoundException {
        int size = in.readInt();
        if (size < 0) {
            return null;
        }
        Map<String, Object> map = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            map.put(readString(in), readObject(in));
        }
        return map;
    }
}
