// Stand-in for Realm Java 10's io.realm.Realm (Realm's native library cannot load here): objects are
// kept in memory for the life of the process and queries read their fields by reflection.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    // One table per model class, rows in creation order, keyed by primary key.
    private static final Map<Class<?>, Map<Object, RealmModel>> tables = new HashMap<>();
    private static final Map<Class<?>, List<Field>> fieldCache = new HashMap<>();
    // Results with change listeners; they are called after each commit.
    private static final List<RealmResults<?>> observed = new ArrayList<>();
    private static Context appContext;
    private static Handler mainHandler;
    // Bumped on every change, so live results know when to run their query again.
    static int version;

    private boolean closed;
    private boolean inTransaction;

    /**
     * A new application (a new process; each Robolectric test has its own) starts with an empty
     * store.
     */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app != appContext) {
            appContext = app;
            tables.clear();
            observed.clear();
            version++;
        }
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
        for (int i = observed.size() - 1; i >= 0; i--) {
            if (observed.get(i).realm == this) {
                observed.remove(i);
            }
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz, null);
    }

    public void beginTransaction() {
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        inTransaction = true;
    }

    public void commitTransaction() {
        inTransaction = false;
        version++;
        // Only results listened to at commit time are told about it.
        final List<RealmResults<?>> changed = new ArrayList<>(observed);
        post(() -> {
            for (RealmResults<?> results : changed) {
                results.notifyListeners();
            }
        });
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        transaction.execute(this);
        commitTransaction();
    }

    /**
     * Runs the transaction later on the main looper with an instance of its own, as Realm runs it
     * on a background thread.
     */
    public void executeTransactionAsync(final Transaction transaction) {
        post(() -> {
            Realm realm = getDefaultInstance();
            realm.executeTransaction(transaction);
            realm.close();
        });
    }

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        Map<Object, RealmModel> table = table(clazz);
        if (table.containsKey(primaryKeyValue)) {
            throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
        }
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            for (Field field : fields(clazz)) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    field.set(object, primaryKeyValue);
                }
            }
            table.put(primaryKeyValue, object);
            version++;
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<Object, RealmModel> table(Class<?> clazz) {
        Map<Object, RealmModel> table = tables.get(clazz);
        if (table == null) {
            table = new LinkedHashMap<>();
            tables.put(clazz, table);
        }
        return table;
    }

    @SuppressWarnings("unchecked")
    static <E> List<E> all(Class<E> clazz) {
        return new ArrayList<>((java.util.Collection<E>) table(clazz).values());
    }

    /**
     * Removes the object from its table and from every list that holds it; links to it become
     * null.
     */
    static void delete(RealmModel object) {
        if (!table(object.getClass()).values().remove(object)) {
            return;
        }
        if (object instanceof RealmObject) {
            ((RealmObject) object).deleted = true;
        }
        version++;
        try {
            for (Map<Object, RealmModel> table : tables.values()) {
                for (RealmModel row : table.values()) {
                    for (Field field : fields(row.getClass())) {
                        Object value = field.get(row);
                        if (value instanceof RealmList) {
                            ((RealmList<?>) value).removeIf(element -> element == object);
                        } else if (value == object) {
                            field.set(row, null);
                        }
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object fieldValue(Object object, String fieldName) {
        for (Field field : fields(object.getClass())) {
            if (field.getName().equals(fieldName)) {
                try {
                    return field.get(object);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in "
                + object.getClass().getSimpleName());
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = fieldCache.get(clazz);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            fieldCache.put(clazz, fields);
        }
        return fields;
    }

    // Results are lists with content equality, so they are found by identity here.
    static void observe(RealmResults<?> results) {
        unobserve(results);
        observed.add(results);
    }

    static void unobserve(RealmResults<?> results) {
        for (int i = observed.size() - 1; i >= 0; i--) {
            if (observed.get(i) == results) {
                observed.remove(i);
            }
        }
    }

    static void post(Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }
}
