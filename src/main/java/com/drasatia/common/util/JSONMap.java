/*
 * Keeps JSON-compatible data as a String-keyed map, with nested objects and arrays held as JSONMap
 * and JSONList. Values added by a constructor, put, set or add pass through getValue. It keeps
 * strings, booleans, numbers and already converted nodes, converts other maps, lists, JSONObjects
 * and JSONArrays recursively, turns JSONObject.NULL into null and rejects anything else. The typed
 * getters cast the stored value and range-check numbers before narrowing them, and toString writes
 * the map out through JSONObject.
 */
package com.drasatia.common.util;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONMap extends AbstractMap<String, Object> implements Serializable {

    /**
     * LinkedHashMap keeps keys in insertion order for iteration.
     */
    private final Map<String, Object> mMap = new LinkedHashMap<String, Object>();

    public JSONMap() {
        super();
    }

    public JSONMap(Map<String, ?> pMap) {
        putAllForCreate(pMap);
    }

    /**
     * Malformed JSON surfaces as an IllegalArgumentException wrapping the JSONException, and the
     * parsed object is then converted by the package-private constructor.
     */
    public JSONMap(String pJSONString) {
        this(parse(pJSONString));
    }

    private static JSONObject parse(String pJSONString) {
        try {
            return new JSONObject(pJSONString);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Copies each key of the parsed object, and getValue turns nested JSONObject and JSONArray
     * values into JSONMap and JSONList; a failed get becomes an IllegalStateException naming the
     * key.
     */
    JSONMap(JSONObject pJSONObject) {
        Iterator<?> keys = pJSONObject.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object value;
            try {
                value = pJSONObject.get(key);
            } catch (JSONException e) {
                throw new IllegalStateException("Could not get element for key: " + key, e);
            }
            putForCreate(key, getValue(value));
        }
    }

    private void putAllForCreate(Map<String, ?> pMap) {
        for (Map.Entry<String, ?> entry : pMap.entrySet()) {
            putForCreate(entry.getKey(), entry.getValue());
        }
    }

    private void putForCreate(String pKey, Object pValue) {
        putImpl(pKey, pValue);
    }

    @Override
    public int size() {
        return mMap.size();
    }

    @Override
    public boolean isEmpty() {
        return mMap.isEmpty();
    }

    @Override
    public boolean containsKey(Object pKey) {
        return mMap.containsKey(pKey);
    }

    @Override
    public boolean containsValue(Object pValue) {
        return mMap.containsValue(pValue);
    }

    @Override
    public Object get(Object pKey) {
        return mMap.get(pKey);
    }

    public JSONMap getAsMap(String pKey) {
        return getAs(JSONMap.class, pKey);
    }

    public JSONList getAsList(String pKey) {
        return getAs(JSONList.class, pKey);
    }

    public String getAsString(String pKey) {
        return getAs(String.class, pKey);
    }

    public Boolean getAsBoolean(String pKey) {
        return getAs(Boolean.class, pKey);
    }

    /**
     * Compares as double, so a fractional value inside the range passes and is truncated by the
     * caller's narrowing.
     */
    private Number inRange(Number pNumber, double pMinValue, double pMaxValue) {
        if (pNumber.doubleValue() < pMinValue || pNumber.doubleValue() > pMaxValue) {
            throw new ValueOutOfRangeException(pNumber);
        } else {
            return pNumber;
        }
    }

    /**
     * A stored Long of 3000000000 has a doubleValue of 3.0E9, which is above Integer.MAX_VALUE
     * (2147483647), so ValueOutOfRangeException is thrown; a stored 2.7 passes and returns 2, and
     * a missing key returns null.
     */
    public final Integer getAsInteger(String pKey) {
        Number number = getAs(Number.class, pKey);
        return number != null ? inRange(number, Integer.MIN_VALUE, Integer.MAX_VALUE).intValue()
                        : null;
    }

    public final Long getAsLong(String pKey) {
        Number number = getAs(Number.class, pKey);
        return number != null ? inRange(number, Long.MIN_VALUE, Long.MAX_VALUE).longValue() : null;
    }

    /**
     * The lower bound is -Float.MAX_VALUE because Float.MIN_VALUE is the smallest positive float,
     * not the most negative one.
     */
    public final Float getAsFloat(String pKey) {
        Number number = getAs(Number.class, pKey);
        return number != null ? inRange(number, -Float.MAX_VALUE, Float.MAX_VALUE).floatValue()
                        : null;
    }

    public final Double getAsDouble(String pKey) {
        Number number = getAs(Number.class, pKey);
        return number != null ? inRange(number, -Double.MAX_VALUE, Double.MAX_VALUE).doubleValue()
                        : null;
    }

    /**
     * Class.cast returns null for a missing key or a stored null, and throws ClassCastException
     * when the stored value has another type, e.g. getAsString on a stored Integer.
     */
    public <T> T getAs(Class<T> pType, String pKey) {
        return pType.cast(get(pKey));
    }

    @Override
    public Object put(String pKey, Object pValue) {
        return putImpl(pKey, pValue);
    }

    /**
     * A null key fails isAllowedKey, and Validate then throws IllegalArgumentException before
     * anything is stored.
     */
    private Object putImpl(String pKey, Object pValue) {
        Validate.isTrue(isAllowedKey(pKey), "key not allowed: ", pKey);
        Object value = getValue(pValue);
        return mMap.put(pKey, value);
    }

    @Override
    public Object remove(Object pKey) {
        return mMap.remove(pKey);
    }

    @Override
    public void putAll(Map<? extends String, ?> pMap) {
        for (Map.Entry<? extends String, ?> entry : pMap.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void clear() {
        mMap.clear();
    }

    /**
     * All three views are read-only, so every write goes through put and is normalized by
     * getValue.
     */
    @Override
    public Set<String> keySet() {
        return Collections.unmodifiableSet(mMap.keySet());
    }

    @Override
    public Collection<Object> values() {
        return Collections.unmodifiableCollection(mMap.values());
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        return Collections.unmodifiableSet(mMap.entrySet());
    }

    @Override
    public String toString() {
        return new JSONObject(mMap).toString();
    }

    private static boolean isAllowedKey(Object pKey) {
        return pKey instanceof String || pKey instanceof Number;
    }

    /**
     * Branch order matters: JSONMap and JSONList are also Map and List, so checking them first
     * returns them as they are instead of copying them. Any other type, such as a Date, ends in an
     * IllegalArgumentException naming the value and its class.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object getValue(Object pValue) {
        if (pValue instanceof String || pValue instanceof Boolean || pValue instanceof Number
                        || pValue instanceof JSONMap || pValue instanceof JSONList) {
            return pValue;
        } else if (pValue instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) pValue;
            return new JSONMap(map);
        } else if (pValue instanceof List) {
            List list = (List<?>) pValue;
            return new JSONList(list);
        } else if (pValue instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) pValue;
            return new JSONMap(jsonObject);
        } else if (pValue instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) pValue;
            return new JSONList(jsonArray);
        } else if (JSONObject.NULL.equals(pValue)) {
            return null;
        }
        throw new IllegalArgumentException(String.format("Value is not allowed in JSONObject: %s (%s)", pValue, pValue.getClass()));
    }

    /**
     * ArrayList-backed list counterpart of JSONMap; set and add normalize each element through
     * getValue, and so does the inherited add(Object), which ends in add(int, Object).
     */
    public static class JSONList extends AbstractList<Object> implements Serializable {

        private final List<Object> mList = new ArrayList<Object>();

        public JSONList() {
            super();
        }

        public JSONList(Collection<?> pCollection) {
            addAllForCreate(pCollection);
        }

        /**
         * Converts element by element in index order, like the JSONObject constructor does for
         * keys; a JSONException becomes an IllegalStateException naming the index.
         */
        private JSONList(JSONArray pJSONArray) {
            for (int i = 0; i < pJSONArray.length(); i++) {
                Object value;
                try {
                    value = pJSONArray.get(i);
                } catch (JSONException e) {
                    throw new IllegalStateException("Could not get element at index: " + i, e);
                }
                addForCreate(getValue(value));
            }
        }

        private void addAllForCreate(Collection<?> pCollection) {
            for (Object object : pCollection) {
                addForCreate(object);
            }
        }

        private void addForCreate(Object pElement) {
            mList.add(JSONMap.getValue(pElement));
        }

        @Override
        public Object get(int pIndex) {
            return mList.get(pIndex);
        }

        @Override
        public Object set(int pIndex, Object pElement) {
            return mList.set(pIndex, getValue(pElement));
        }

        @Override
        public void add(int pIndex, Object pElement) {
            mList.add(pIndex, getValue(pElement));
        }

        @Override
        public Object remove(int pIndex) {
            return mList.remove(pIndex);
        }

        @Override
        public int size() {
            return mList.size();
        }
    }

    /**
     * Unchecked, and thrown by the numeric getters when a stored number does not fit the requested
     * type.
     */
    public static class ValueOutOfRangeException extends RuntimeException {

        public ValueOutOfRangeException(Number pValue) {
            super("Value out of range: " + pValue);
        }
    }
}
