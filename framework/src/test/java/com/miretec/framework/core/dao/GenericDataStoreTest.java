/*
 * Tests the in-memory store on a fresh instance per test method, because JUnit creates the test
 * class anew for each one, so ids start at 1 in every test. The DAO test works through an
 * anonymous DaoSupportImpl subclass instead and compares the saved object itself rather than fixed
 * ids.
 */
package com.miretec.framework.core.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.miretec.demo.entity.Depart;
import com.miretec.demo.entity.User;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class GenericDataStoreTest {

    private final GenericDataStore<BaseEntity> store = new GenericDataStore<>();

    @Test
    void insertAssignsIdsPerTypeAndKeepsGivenOnes() {
        store.insert(User.create().setUsername("a"));
        store.insert(withId(User.create().setUsername("b"), 10L));
        User next = (User) store.insert(User.create().setUsername("c"));
        Depart depart = (Depart) store.insert(new Depart().setName("d"));

        // Id 10 was given explicitly, so the third user gets 10 + 1 = 11. Depart has its own table
        // and starts at 1.
        assertEquals(11L, next.getId());
        assertEquals(1L, depart.getId());
        // The raw Class cast fits selectById's Class<T> parameter while T is BaseEntity.
        assertEquals("b", ((User) store.selectById((Class) User.class, 10L)).getUsername());
    }

    @Test
    void filterMatchesEveryNonNullProperty() {
        store.insert(User.create().setUsername("admin").setPassword("x").setDepartIds(Arrays.asList(1L, 2L)));
        store.insert(User.create().setUsername("guest").setPassword("x"));

        // An all-null filter sets no condition and matches both users.
        assertEquals(2, store.selectByFilter(User.create()).size());
        assertEquals(2, store.selectByFilter(User.create().setPassword("x")).size());
        List<BaseEntity> found = store.selectByFilter(User.create().setUsername("admin").setPassword("x"));
        assertEquals("admin", ((User) found.get(0)).getUsername());
        assertEquals(1, found.size());
        assertEquals(0, store.selectByFilter(User.create().setUsername("admin").setPassword("y")).size());
        // Lists compare with List.equals, so only the admin holding [1, 2] in that order matches.
        assertEquals(1, store.selectByFilter(User.create().setDepartIds(Arrays.asList(1L, 2L))).size());
        // Matching walks up into BaseEntity, so the id is a condition too; guest was inserted
        // second and has id 2.
        assertEquals(1, store.selectByFilter(withId(User.create(), 2L)).size());
    }

    @Test
    void updateReplacesByIdAndIgnoresUnknownIds() {
        store.insert(User.create().setUsername("admin"));
        User changed = withId(User.create().setUsername("root"), 1L);

        assertSame(changed, store.update(changed));
        assertEquals("root", ((User) store.selectById((Class) User.class, 1L)).getUsername());
        // Both an unknown id of 99 and a null id give null, and neither is inserted.
        assertNull(store.update(withId(User.create().setUsername("ghost"), 99L)));
        assertNull(store.update(User.create()));
    }

    @Test
    void daoResolvesItsEntityTypeAndUsesTheSharedStore() {
        DaoSupport<Depart> dao = new DaoSupportImpl<Depart>() {
        };
        Depart saved = dao.insert(new Depart().setName("财务部").setFullName("总部/财务部"));

        assertEquals(Depart.class, dao.javaType());
        // assertSame shows that the DAO returns the stored object itself.
        assertSame(saved, dao.selectById(saved.getId()));
        assertEquals("总部/财务部", dao.selectOne(new Depart().setName("财务部")).getFullName());
    }

    private static User withId(User user, long id) {
        user.setId(id);
        return user;
    }
}
