// Stand-in for Realm Java 10's io.realm.RealmQuery (Realm's native library cannot load here):
// conditions are tested on the objects' fields, named as strings.
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class RealmQuery<E> {

    private interface Condition {
        boolean test(Object object);
    }

    private final Realm realm;
    private final Class<E> clazz;
    // A list or results to narrow; null means every object of clazz.
    private final List<E> source;
    // Conditions joined by AND within a group; or() starts the next group.
    private final List<List<Condition>> groups = new ArrayList<>();
    private final List<String> sortFields = new ArrayList<>();
    private final List<Sort> sortOrders = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz, List<E> source) {
        this.realm = realm;
        this.clazz = clazz;
        this.source = source;
        groups.add(new ArrayList<>());
    }

    private RealmQuery<E> add(Condition condition) {
        groups.get(groups.size() - 1).add(condition);
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(object -> {
            // A field name missing from the model throws only when an object is tested, so an
            // empty source raises nothing, unlike Realm, which checks the name when the condition
            // is added.
            Object fieldValue = Realm.fieldValue(object, fieldName);
            return value == null ? fieldValue == null : value.equals(fieldValue);
        });
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(object -> {
            Object fieldValue = Realm.fieldValue(object, fieldName);
            return value == null ? fieldValue == null : value.equals(fieldValue);
        });
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(object -> sameNumber(Realm.fieldValue(object, fieldName), value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(object -> sameNumber(Realm.fieldValue(object, fieldName), value));
    }

    private static boolean sameNumber(Object fieldValue, Number value) {
        if (value == null || fieldValue == null) {
            return value == null && fieldValue == null;
        }
        // A field of another type, such as a String field compared with an Integer, simply fails
        // to match here, where Realm rejects the type mismatch when the condition is added.
        return fieldValue instanceof Number && ((Number) fieldValue).longValue() == value.longValue();
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return add(object -> {
            Object fieldValue = Realm.fieldValue(object, fieldName);
            if (!(fieldValue instanceof String) || value == null) {
                return false;
            }
            if (casing == Case.INSENSITIVE) {
                return ((String) fieldValue).toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
            }
            return ((String) fieldValue).contains(value);
        });
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        sortFields.add(fieldName);
        sortOrders.add(sortOrder);
        return this;
    }

    public E findFirst() {
        List<E> rows = evaluate();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, this);
    }

    /**
     * The results' listeners are called once when the query is ready, and after each commit.
     */
    public RealmResults<E> findAllAsync() {
        final RealmResults<E> results = new RealmResults<>(realm, this);
        Realm.post(results::notifyListeners);
        return results;
    }

    public long count() {
        return evaluate().size();
    }

    List<E> evaluate() {
        List<E> rows = new ArrayList<>();
        for (E object : source != null ? new ArrayList<>(source) : Realm.all(clazz)) {
            if (object != null && matches(object)) {
                rows.add(object);
            }
        }
        if (!sortFields.isEmpty()) {
            Collections.sort(rows, this::compare);
        }
        return rows;
    }

    private boolean matches(Object object) {
        boolean anyCondition = false;
        for (List<Condition> group : groups) {
            if (group.isEmpty()) {
                continue;
            }
            anyCondition = true;
            boolean all = true;
            for (Condition condition : group) {
                if (!condition.test(object)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return !anyCondition;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private int compare(E a, E b) {
        for (int i = 0; i < sortFields.size(); i++) {
            Object x = Realm.fieldValue(a, sortFields.get(i));
            Object y = Realm.fieldValue(b, sortFields.get(i));
            int result;
            if (x == null || y == null) {
                // nulls come first in ascending order
                result = x == null ? (y == null ? 0 : -1) : 1;
            } else if (x instanceof String) {
                result = ((String) x).compareToIgnoreCase((String) y);
                if (result == 0) {
                    result = ((String) x).compareTo((String) y);
                }
            } else {
                result = ((Comparable) x).compareTo(y);
            }
            if (result != 0) {
                return sortOrders.get(i) == Sort.DESCENDING ? -result : result;
            }
        }
        return 0;
    }
}
