// Stands in for Realm's io.realm.RealmQuery (Realm's AAR needs Android-only native code and a
// bytecode transformer): conditions on fields, by name, over the stored objects of one class or
// over the elements of a RealmList. Conditions are joined by "and", or by "or" after or(), left to
// right.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {

    final Realm realm;
    private final Class<E> clazz;
    private final List<E> list;
    private Predicate<Object> condition;
    private boolean or;

    RealmQuery(Realm realm, Class<E> clazz, List<E> list) {
        this.realm = realm;
        this.clazz = clazz;
        this.list = list;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return add(field, v -> Objects.equals(v, value));
    }

    /** Matches int and long fields (and their boxes) by value. */
    public RealmQuery<E> equalTo(String field, Number value) {
        return add(field, v -> v != null && ((Number) v).longValue() == value.longValue());
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return add(field, v -> value.equals(v));
    }

    public RealmQuery<E> greaterThan(String field, long value) {
        return add(field, v -> v != null && ((Number) v).longValue() > value);
    }

    public RealmQuery<E> lessThan(String field, long value) {
        return add(field, v -> v != null && ((Number) v).longValue() < value);
    }

    /** Matches String fields holding value (case-sensitive). */
    public RealmQuery<E> contains(String field, String value) {
        return add(field, v -> v != null && ((String) v).contains(value));
    }

    public RealmQuery<E> or() {
        or = true;
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, null, null);
    }

    /** The first match in stored order, or null. */
    public E findFirst() {
        List<E> rows = run(null, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public RealmResults<E> findAllSorted(String field, Sort sort) {
        return new RealmResults<>(this, field, sort);
    }

    public RealmResults<E> findAllSortedAsync(String field) {
        return findAllSortedAsync(field, Sort.ASCENDING);
    }

    /**
     * The result holds its rows at once; its listeners are told on the main looper once they are
     * added, and again after each commit.
     */
    public RealmResults<E> findAllSortedAsync(String field, Sort sort) {
        RealmResults<E> results = findAllSorted(field, sort);
        results.deliver();
        return results;
    }

    private RealmQuery<E> add(String field, Predicate<Object> test) {
        Predicate<Object> c = o -> test.test(Realm.value(o, field));
        condition = condition == null ? c : or ? condition.or(c) : condition.and(c);
        or = false;
        return this;
    }

    /** The matching objects, sorted by field (nulls first when ascending) unless field is null. */
    @SuppressWarnings("unchecked")
    List<E> run(String field, Sort sort) {
        List<E> rows = new ArrayList<>();
        synchronized (Realm.STORE) {
            for (E o : list != null ? list : (Collection<E>) Realm.rows(clazz)) {
                if (condition == null || condition.test(o)) rows.add(o);
            }
        }
        if (field != null) {
            rows.sort((a, b) -> {
                Object x = Realm.value(a, field), y = Realm.value(b, field);
                int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : ((Comparable<Object>) x).compareTo(y);
                return sort == Sort.DESCENDING ? -c : c;
            });
        }
        return rows;
    }
}
