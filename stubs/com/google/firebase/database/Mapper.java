// Part of the in-process stand-in for the Firebase Realtime Database: converts between Java values
// (POJOs with public fields and getters, maps, lists, Dates, boxed values, JSON seed data) and the
// tree's nodes (maps in key order holding String, Long, Double, Boolean leaves).
package com.google.firebase.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Mapper {

    /** Keys that are whole numbers come first, in number order; then the rest as strings. */
    private static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = asIndex(a), y = asIndex(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    private Mapper() {
    }

    static Map<String, Object> newMap() {
        return new TreeMap<>(KEY_ORDER);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object node) {
        return (Map<String, Object>) node;
    }

    private static Integer asIndex(String key) {
        try {
            int n = Integer.parseInt(key);
            return String.valueOf(n).equals(key) ? n : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Java value to a tree node; null (or an empty map or list) means no node. */
    static Object toTree(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean) return o;
        if (o instanceof Number) return number((Number) o);
        if (o instanceof Map) {
            // The placeholder becomes this device's clock at once, not the server's time at the
            // write.
            if (o.equals(ServerValue.TIMESTAMP)) return System.currentTimeMillis();
            Map<String, Object> map = newMap();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) put(map, String.valueOf(e.getKey()), toTree(e.getValue()));
            return map.isEmpty() ? null : map;
        }
        if (o instanceof Collection) {
            Map<String, Object> map = newMap();
            int i = 0;
            for (Object item : (Collection<?>) o) put(map, String.valueOf(i++), toTree(item));
            return map.isEmpty() ? null : map;
        }
        // A bean: its public fields, then the properties of its public getters.
        Map<String, Object> map = newMap();
        Set<String> names = new HashSet<>();
        try {
            for (Field f : o.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) continue;
                names.add(f.getName());
                put(map, f.getName(), toTree(f.get(o)));
            }
            for (Method m : o.getClass().getMethods()) {
                String name = property(m);
                if (name != null && names.add(name)) put(map, name, toTree(m.invoke(o)));
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            throw new DatabaseException("Failed to convert " + o.getClass().getName() + ": " + cause, cause);
        }
        // A bean with no properties gives no node here, so the write removes the path; Firebase's
        // mapper instead throws a DatabaseException for such a class.
        return map.isEmpty() ? null : map;
    }

    private static String property(Method m) {
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() > 0 || m.getDeclaringClass() == Object.class) return null;
        String n = m.getName();
        String rest;
        if (n.startsWith("get") && n.length() > 3 && m.getReturnType() != void.class) rest = n.substring(3);
        else if (n.startsWith("is") && n.length() > 2 && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) rest = n.substring(2);
        else return null;
        return Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
    }

    private static void put(Map<String, Object> map, String key, Object node) {
        if (node != null) map.put(key, node);
    }

    private static Object number(Number n) {
        if (n instanceof Double || n instanceof Float || n instanceof BigDecimal) {
            double d = n.doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 0x1p53 ? (Object) (long) d : (Object) d;
        }
        return n.longValue();
    }

    /** Seed JSON to a tree node; arrays become maps keyed "0", "1", ... like the stored lists. */
    static Object fromJson(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isNumber()) return number(p.getAsBigDecimal());
            return p.getAsString();
        }
        Map<String, Object> map = newMap();
        if (e.isJsonArray()) {
            for (int i = 0; i < e.getAsJsonArray().size(); i++) put(map, String.valueOf(i), fromJson(e.getAsJsonArray().get(i)));
        } else {
            for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) put(map, c.getKey(), fromJson(c.getValue()));
        }
        return map.isEmpty() ? null : map;
    }

    /** A fresh Java copy of a node; a map keyed "0".."n-1" reads back as a List. */
    static Object toJava(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = asMap(node);
        int i = 0;
        boolean list = true;
        // A list needs keys exactly 0 to n-1 here; Firebase also gives a List, with nulls in the
        // gaps, when more than half the keys up to the largest one hold values.
        for (String key : map.keySet()) list &= key.equals(String.valueOf(i++));
        if (list) {
            List<Object> items = new ArrayList<>();
            for (Object item : map.values()) items.add(toJava(item));
            return items;
        }
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) copy.put(e.getKey(), toJava(e.getValue()));
        return copy;
    }

    /** A tree node to the given type: boxed values, String, Date, Map/List/Object, or a bean with public fields. */
    static Object fromTree(Object node, Type type) {
        if (node == null) return null;
        Class<?> c = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        try {
            if (c == boolean.class || c == Boolean.class) return (Boolean) node;
            if (c == int.class || c == Integer.class) return ((Number) node).intValue();
            if (c == long.class || c == Long.class) return ((Number) node).longValue();
            if (c == double.class || c == Double.class) return ((Number) node).doubleValue();
            if (c == float.class || c == Float.class) return ((Number) node).floatValue();
            // Any leaf, a number or Boolean too, reads as String here, where Firebase's mapper
            // fails on a value that is not a string.
            if (c == String.class && !(node instanceof Map)) return String.valueOf(node);
            if (c == Date.class) {
                Object time = node instanceof Map ? asMap(node).get("time") : node;
                return new Date(((Number) time).longValue());
            }
        } catch (ClassCastException | NullPointerException e) {
            throw new DatabaseException("Failed to convert " + node + " to " + c.getName(), e);
        }
        Object java = toJava(node);
        if (c.isInstance(java)) return java;
        if (!(node instanceof Map)) throw new DatabaseException("Failed to convert " + node + " to " + c.getName());
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            // Only public, non-final fields are filled here; Firebase's mapper also fills
            // properties through their setters.
            for (Field f : c.getFields()) {
                int mod = f.getModifiers();
                Object child = asMap(node).get(f.getName());
                if (child != null && !Modifier.isStatic(mod) && !Modifier.isFinal(mod)) {
                    f.set(bean, fromTree(child, f.getGenericType()));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Failed to convert a map to " + c.getName() + ": " + e, e);
        }
    }
}
