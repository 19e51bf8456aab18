// Stands in for Firebase Realtime Database (conversion between Java objects and the data tree) in this build.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Tree values are String, Long, Double, Boolean or a Map sorted by KEYS; null means nothing. */
final class Mapper {
    /** Firebase key order: integer keys first, numerically; then the rest as strings (push keys sort by time). */
    static final Comparator<String> KEYS = (a, b) -> {
        Integer x = index(a), y = index(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };

    private static Integer index(String k) {
        try {
            int i = Integer.parseInt(k);
            return String.valueOf(i).equals(k) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String[] segs(String path) {
        return Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    static Object at(Object node, String path) {
        for (String s : segs(path)) node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        return node;
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object v) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> m = new TreeMap<>(KEYS);
        for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) m.put(e.getKey(), copy(e.getValue()));
        return m;
    }

    /** Order of orderByChild: null, false, true, numbers, strings, objects. */
    static int compare(Object a, Object b) {
        int r = rank(a) - rank(b);
        if (r != 0 || a == null) return r;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? ((Boolean) v ? 2 : 1) : v instanceof Number ? 3 : v instanceof String ? 4 : 5;
    }

    /** Property name of getX/isX/setX: the leading capitals lowered (getPinCode -> pinCode). */
    private static String name(String method, int prefix) {
        char[] c = method.substring(prefix).toCharArray();
        for (int i = 0; i < c.length && Character.isUpperCase(c[i]); i++) c[i] = Character.toLowerCase(c[i]);
        return new String(c);
    }

    /** Java value to tree value: POJO (public getters, is-getters, public fields), Map, List, String, number, Boolean. */
    static Object toTree(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Long) return v;
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d;
        }
        Map<String, Object> in = new LinkedHashMap<>();
        if (v instanceof Map) {
            // Keys of any type become text here, unlike Firebase, which throws for a Map whose
            // keys are not Strings.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) in.put(String.valueOf(e.getKey()), e.getValue());
        } else if (v instanceof List) {
            for (Object o : (List<?>) v) in.put(String.valueOf(in.size()), o);
        } else {
            try {
                // Arrays take this branch too and, having no public fields and no getters beyond
                // Object's, end as null, while Firebase throws for arrays; @Exclude and
                // @PropertyName are not read here either, unlike Firebase, which honors both.
                for (Field f : v.getClass().getFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) in.put(f.getName(), f.get(v));
                }
                for (Method m : v.getClass().getMethods()) {
                    String n = m.getName();
                    int p = n.startsWith("get") ? 3 : n.startsWith("is") ? 2 : 0;
                    if (p > 0 && n.length() > p && m.getParameterCount() == 0 && m.getReturnType() != void.class
                            && !Modifier.isStatic(m.getModifiers()) && m.getDeclaringClass() != Object.class) {
                        m.setAccessible(true);
                        in.put(name(n, p), m.invoke(v));
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Could not serialize " + v.getClass().getName() + ": " + e);
            }
        }
        Map<String, Object> out = new TreeMap<>(KEYS);
        for (Map.Entry<String, Object> e : in.entrySet()) {
            Object c = toTree(e.getValue());
            if (c != null) out.put(e.getKey(), c);
        }
        return out.isEmpty() ? null : out;
    }

    /** Tree value to the given type: no-arg constructor, then setters or public fields; unknown keys ignored. */
    @SuppressWarnings("unchecked")
    static Object fromTree(Object v, Type t) {
        Class<?> c = t instanceof Class ? (Class<?>) t
                : t instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) t).getRawType() : Object.class;
        if (v == null || c == Object.class) return v;
        // Numbers and Booleans are turned into text here, unlike Firebase, which throws when a
        // String is asked for and the value is not one.
        if (c == String.class && !(v instanceof Map)) return String.valueOf(v);
        if ((c == Boolean.class || c == boolean.class) && v instanceof Boolean) return v;
        if (v instanceof Number) {
            Number n = (Number) v;
            if (c == Long.class || c == long.class) return n.longValue();
            if (c == Integer.class || c == int.class) return n.intValue();
            if (c == Double.class || c == double.class) return n.doubleValue();
            if (c == Float.class || c == float.class) return n.floatValue();
        }
        // An enum target with a String value fails here, unlike Firebase, which looks the constant
        // up by its name.
        if (!(v instanceof Map)) throw fail(v, c);
        Map<String, Object> m = (Map<String, Object>) v;
        Type[] args = t instanceof ParameterizedType ? ((ParameterizedType) t).getActualTypeArguments() : null;
        if (Map.class.isAssignableFrom(c)) {
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<String, Object> e : m.entrySet()) out.put(e.getKey(), fromTree(e.getValue(), args == null ? Object.class : args[1]));
            return out;
        }
        if (List.class.isAssignableFrom(c)) {
            List<Object> out = new ArrayList<>();
            for (Object o : m.values()) out.add(fromTree(o, args == null ? Object.class : args[0]));
            return out;
        }
        if (c.isPrimitive() || c.getName().startsWith("java.")) throw fail(v, c);
        try {
            Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            Object o = k.newInstance();
            for (Map.Entry<String, Object> e : m.entrySet()) {
                Method s = setter(c, e.getKey());
                if (s != null) {
                    s.invoke(o, fromTree(e.getValue(), s.getGenericParameterTypes()[0]));
                } else {
                    try {
                        Field f = c.getField(e.getKey());
                        if (!Modifier.isStatic(f.getModifiers())) f.set(o, fromTree(e.getValue(), f.getGenericType()));
                    } catch (NoSuchFieldException ignored) {
                        // Firebase ignores keys the class has no setter or field for.
                    }
                }
            }
            return o;
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + c.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not deserialize " + c.getName() + ": " + e);
        }
    }

    private static Method setter(Class<?> c, String key) {
        for (Method s : c.getMethods()) {
            String n = s.getName();
            if (n.startsWith("set") && s.getParameterCount() == 1 && !Modifier.isStatic(s.getModifiers()) && name(n, 3).equals(key)) {
                s.setAccessible(true);
                return s;
            }
        }
        return null;
    }

    private static DatabaseException fail(Object v, Class<?> c) {
        return new DatabaseException("Failed to convert value of type " + v.getClass().getName() + " to " + c.getName());
    }
}
