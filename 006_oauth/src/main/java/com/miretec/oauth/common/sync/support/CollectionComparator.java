/*
 * Compares a stored list of records with an incoming list, matching records by a key taken from
 * each one. The static factory builds both maps and computes the changed keys once, so the query
 * methods only read that state. added lists incoming records whose key is not stored. The
 * changed-key maps give both versions of records present in both lists whose non-null incoming
 * properties differ.
 */
package com.miretec.oauth.common.sync.support;

import com.miretec.oauth.common.Function;
import com.miretec.oauth.utils.JacksonUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 集合比较器：以标识比较已存储集合与新集合
 */
public class CollectionComparator<K, T> {

    /**
     * Keyed records in list order; a later record with a duplicate key replaces the earlier value
     * but keeps its position.
     */
    private final Map<K, T> originMap = new LinkedHashMap<>();

    private final Map<K, T> newMap = new LinkedHashMap<>();

    private final Set<K> changedKeys = new LinkedHashSet<>();

    /**
     * origin may be null, meaning nothing is stored; current is iterated directly, so it must not
     * be null.
     */
    public static <K, T> CollectionComparator<K, T> newInstance(List<T> origin, List<T> current, Function<T, K> keyFunction) {
        CollectionComparator<K, T> comparator = new CollectionComparator<>();
        if (null != origin) {
            for (T data : origin) {
                comparator.originMap.put(keyFunction.apply(data), data);
            }
        }
        for (T data : current) {
            comparator.newMap.put(keyFunction.apply(data), data);
        }
        for (Map.Entry<K, T> entry : comparator.newMap.entrySet()) {
            T saved = comparator.originMap.get(entry.getKey());
            // Keys found only in the new list count as added, not changed. Example: stored {id 1,
            // name a} and new {id 1, name b} mark key 1, while new {id 1, name null} does not.
            if (null != saved && differs(saved, entry.getValue())) {
                comparator.changedKeys.add(entry.getKey());
            }
        }
        return comparator;
    }

    /**
     * A record differs when any non-null property of the new one has another value in the stored one.
     */
    private static boolean differs(Object saved, Object current) {
        // Both records become property maps through Jackson, so the comparison uses their
        // serialized values and equals.
        Map<String, Object> savedProps = JacksonUtil.toMap(saved);
        for (Map.Entry<String, Object> entry : JacksonUtil.toMap(current).entrySet()) {
            // A null in the new record means the value was not supplied and never counts as a
            // change; a property missing from the stored map compares against null.
            if (null != entry.getValue() && !Objects.equals(entry.getValue(), savedProps.get(entry.getKey()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 新增的记录
     */
    public List<T> added() {
        List<T> added = new ArrayList<>();
        for (Map.Entry<K, T> entry : newMap.entrySet()) {
            if (!originMap.containsKey(entry.getKey())) {
                added.add(entry.getValue());
            }
        }
        return added;
    }

    /**
     * Returns the live set, not a copy.
     */
    public Set<K> changedKeys() {
        return changedKeys;
    }

    public Map<K, T> changedOriginMap() {
        return filter(originMap);
    }

    public Map<K, T> changedNewMap() {
        return filter(newMap);
    }

    private Map<K, T> filter(Map<K, T> source) {
        Map<K, T> result = new LinkedHashMap<>();
        // Each changed key has a non-null record in both maps, so neither filtered map holds null
        // values.
        for (K key : changedKeys) {
            result.put(key, source.get(key));
        }
        return result;
    }
}
