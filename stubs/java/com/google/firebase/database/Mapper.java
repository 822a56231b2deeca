// Stand-in for Firebase Realtime Database, used because that library is not available here.
package com.google.firebase.database;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Turns written objects into tree nodes and tree nodes back into objects. */
final class Mapper {
    private Mapper() {
    }

    /** Key order: keys that are 32-bit integers first, by number, then the rest as strings. */
    static final Comparator<String> KEYS = (a, b) -> {
        Integer x = asInt(a), y = asInt(b);
        if (x != null && y != null) return Integer.compare(x, y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    private static Integer asInt(String s) {
        if (!s.matches("0|-?[1-9][0-9]{0,9}")) return null;
        long l = Long.parseLong(s);
        return l == (int) l ? (int) l : null;
    }

    /** Value order: null, false, true, numbers, strings, then maps. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (ra == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (ra == 4) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    /** A written value as a tree node: TreeMap, String, Long, Double, Boolean, or null when empty. */
    static Object write(Object v, long now) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Double || v instanceof Float) return ((Number) v).doubleValue();
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Enum) return ((Enum<?>) v).name();
        TreeMap<String, Object> out = new TreeMap<>(KEYS);
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            if (m.size() == 1 && "timestamp".equals(m.get(".sv"))) return now;
            for (Map.Entry<?, ?> e : m.entrySet()) put(out, String.valueOf(e.getKey()), e.getValue(), now);
        } else if (v instanceof Collection) {
            int i = 0;
            for (Object o : (Collection<?>) v) put(out, String.valueOf(i++), o, now);
        } else if (v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) put(out, String.valueOf(i), Array.get(v, i), now);
        } else {
            for (Method m : v.getClass().getMethods()) {
                String n = m.getName(), key;
                Class<?> r = m.getReturnType();
                if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || m.isBridge()
                        || m.getDeclaringClass() == Object.class || m.isAnnotationPresent(Exclude.class)) continue;
                if (n.startsWith("get") && n.length() > 3 && r != void.class) key = n.substring(3);
                else if (n.startsWith("is") && n.length() > 2 && (r == boolean.class || r == Boolean.class)) key = n.substring(2);
                else continue;
                key = Character.toLowerCase(key.charAt(0)) + key.substring(1);
                try {
                    m.setAccessible(true);
                    put(out, key, m.invoke(v), now);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("Cannot read " + n + " of " + v.getClass().getName(), e);
                }
            }
            for (Field f : v.getClass().getFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isAnnotationPresent(Exclude.class)
                        || out.containsKey(f.getName())) continue;
                try {
                    put(out, f.getName(), f.get(v), now);
                } catch (IllegalAccessException e) {
                    throw new IllegalArgumentException("Cannot read field " + f.getName(), e);
                }
            }
        }
        return out.isEmpty() ? null : out;
    }

    private static void put(Map<String, Object> out, String key, Object v, long now) {
        Object n = write(v, now);
        if (n != null) out.put(key, n);
    }

    /** Snapshot data as plain Java: maps keyed "0".."n-1" become ArrayList, other maps HashMap. */
    static Object plain(Object data) {
        if (!(data instanceof Map)) return data;
        Map<?, ?> m = (Map<?, ?>) data;
        boolean list = true;
        int i = 0;
        // Only keys exactly "0".."n-1" in order give a list, so keys 0, 1 and 3 stay a map here,
        // while Firebase also returns a list with null gaps when integer keys fill more than half
        // the slots.
        for (Object k : m.keySet()) list &= k.equals(String.valueOf(i++));
        if (list) {
            List<Object> out = new ArrayList<>();
            for (Object v : m.values()) out.add(plain(v));
            return out;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) out.put((String) e.getKey(), plain(e.getValue()));
        return out;
    }

    private static Class<?> rawClass(Type t) {
        if (t instanceof Class) return (Class<?>) t;
        if (t instanceof ParameterizedType) return rawClass(((ParameterizedType) t).getRawType());
        if (t instanceof WildcardType) return rawClass(((WildcardType) t).getUpperBounds()[0]);
        return Object.class;
    }

    private static Type typeArg(Type t, int i) {
        return t instanceof ParameterizedType ? ((ParameterizedType) t).getActualTypeArguments()[i] : Object.class;
    }

    private static IllegalArgumentException fail(Object data, Type t) {
        return new IllegalArgumentException("Can't convert " + data.getClass().getSimpleName() + " to " + t.getTypeName());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(Object data, Type t) {
        if (data == null) return null;
        if (t instanceof WildcardType) t = ((WildcardType) t).getUpperBounds()[0];
        Class<?> c = rawClass(t);
        if (c == Object.class) return plain(data);
        if (c == String.class) {
            if (data instanceof Map) throw fail(data, t);
            // Any leaf turns into its text here, so a stored Long 5 gives "5", where Firebase
            // throws when the stored value is not a String.
            return data.toString();
        }
        if (c == Boolean.class || c == boolean.class) {
            if (!(data instanceof Boolean)) throw fail(data, t);
            return data;
        }
        if (Number.class.isAssignableFrom(c) || c.isPrimitive()) {
            if (!(data instanceof Number)) throw fail(data, t);
            Number n = (Number) data;
            if (c == Long.class || c == long.class) return n.longValue();
            // Out-of-range numbers wrap silently here, so 3000000000L gives -1294967296, where
            // Firebase throws for values beyond the 32-bit integer range.
            if (c == Integer.class || c == int.class) return n.intValue();
            if (c == Double.class || c == double.class) return n.doubleValue();
            if (c == Float.class || c == float.class) return n.floatValue();
            if (c == Number.class) return n;
            throw fail(data, t);
        }
        if (c.isEnum()) return Enum.valueOf((Class<Enum>) c, data.toString());
        if (!(data instanceof Map)) throw fail(data, t);
        Map<String, Object> m = (Map<String, Object>) data;
        if (Map.class.isAssignableFrom(c)) {
            Map<String, Object> out = c.isAssignableFrom(HashMap.class) ? new HashMap<>()
                    : c.isAssignableFrom(LinkedHashMap.class) ? new LinkedHashMap<>() : (Map<String, Object>) create(c);
            for (Map.Entry<String, Object> e : m.entrySet()) out.put(e.getKey(), convert(e.getValue(), typeArg(t, 1)));
            return out;
        }
        if (Collection.class.isAssignableFrom(c)) {
            Collection<Object> out = c.isAssignableFrom(ArrayList.class) ? new ArrayList<>() : (Collection<Object>) create(c);
            for (Object v : m.values()) out.add(convert(v, typeArg(t, 0)));
            return out;
        }
        Object bean = create(c);
        for (Map.Entry<String, Object> e : m.entrySet()) {
            String k = e.getKey();
            String setter = "set" + Character.toUpperCase(k.charAt(0)) + k.substring(1);
            try {
                Method s = null;
                for (Method x : c.getMethods())
                    if (x.getName().equals(setter) && x.getParameterCount() == 1 && !Modifier.isStatic(x.getModifiers())) s = x;
                if (s != null) {
                    s.setAccessible(true);
                    s.invoke(bean, convert(e.getValue(), s.getGenericParameterTypes()[0]));
                    continue;
                }
                Field f = c.getField(k);
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()))
                    f.set(bean, convert(e.getValue(), f.getGenericType()));
            } catch (NoSuchFieldException unknownKey) {
                // skipped
            } catch (ReflectiveOperationException ex) {
                throw new IllegalArgumentException("Cannot set " + k + " on " + c.getName(), ex);
            }
        }
        return bean;
    }

    private static Object create(Class<?> c) {
        try {
            Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            return k.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(c.getName() + " needs a no-argument constructor", e);
        }
    }
}
