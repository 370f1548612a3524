/*
 * Keeps entities in memory, with one TreeMap per exact runtime class, keyed by id. store() hands
 * out a single shared instance under any type argument. insert numbers records per class,
 * selectByFilter compares fields by reflection, and update replaces only ids that already exist.
 * Every DataStore method is synchronized on the instance, so the list methods run their element
 * calls as one step. Records are stored and returned as the same objects, never copied.
 */
package com.miretec.framework.core.dao;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * 通用的内存数据仓库，按实体类型分表存放
 * <p>
 * 保存时未带ID的记录分配该类型的下一个ID；条件查询匹配条件对象中所有非空属性；更新按ID替换
 */
@SuppressWarnings("unchecked")
public class GenericDataStore<T> implements DataStore<T> {

    /**
     * The cast in store() works for any T because tables are keyed by each record's runtime class,
     * not by T.
     */
    private static final GenericDataStore<Object> STORE = new GenericDataStore<>();

    /**
     * Keyed by exact class, so a subclass of User would get its own table and its own id sequence.
     */
    private final Map<Class<?>, TreeMap<Long, Object>> tables = new HashMap<>();

    static <T> DataStore<T> store() {
        return (DataStore<T>) STORE;
    }

    @Override
    public synchronized T insert(T record) {
        TreeMap<Long, Object> table = table(record.getClass());
        // Records must extend BaseEntity, or this cast throws ClassCastException.
        BaseEntity entity = (BaseEntity) record;
        if (null == entity.getId()) {
            // The next id is the highest key plus one, not a count. After ids 1 and 10, the next
            // record without an id gets 11. A given id that already exists overwrites that record.
            entity.setId(table.isEmpty() ? 1L : table.lastKey() + 1);
        }
        table.put(entity.getId(), record);
        return record;
    }

    @Override
    public synchronized List<T> insertList(List<T> list) {
        // Ids are assigned in list order, and the same list instance is returned with its ids
        // filled in.
        list.forEach(this::insert);
        return list;
    }

    @Override
    public synchronized T selectById(Class<T> type, Long id) {
        // An unknown id gives null. A type not seen before gets an empty table as a side effect.
        return (T) table(type).get(id);
    }

    @Override
    public synchronized List<T> selectByFilter(T filter) {
        List<T> result = new ArrayList<>();
        // Only records of the filter's exact class are scanned, in ascending id order.
        for (Object record : table(filter.getClass()).values()) {
            if (matches(filter, record)) {
                result.add((T) record);
            }
        }
        return result;
    }

    /**
     * 按ID替换已有记录，记录不存在时返回null
     */
    @Override
    public synchronized T update(T record) {
        TreeMap<Long, Object> table = table(record.getClass());
        Long id = ((BaseEntity) record).getId();
        // A null id counts as unknown, so update never inserts.
        if (null == id || !table.containsKey(id)) {
            return null;
        }
        table.put(id, record);
        return record;
    }

    @Override
    public synchronized List<T> updateList(List<T> list) {
        List<T> result = new ArrayList<>();
        for (T record : list) {
            // Records with unknown ids are left out, so the result's size is the number actually
            // replaced.
            if (null != update(record)) {
                result.add(record);
            }
        }
        return result;
    }

    private TreeMap<Long, Object> table(Class<?> type) {
        return tables.computeIfAbsent(type, key -> new TreeMap<>());
    }

    private static boolean matches(Object filter, Object record) {
        // Walks the declared fields of the filter's class and each superclass up to Object, so
        // BaseEntity.id is compared too.
        for (Class<?> type = filter.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    Object expected = field.get(filter);
                    // A null filter field sets no condition. Other fields use equals, so a list
                    // only matches one with equal elements in the same order.
                    if (null != expected && !Objects.equals(expected, field.get(record))) {
                        return false;
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return true;
    }
}
