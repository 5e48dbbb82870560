// Stand-in for Realm Java 10's io.realm.RealmResults (Realm's native library cannot load here): a live
// list whose query runs again after each change.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {

    final Realm realm;
    private final RealmQuery<E> query;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new ArrayList<>();
    private List<E> rows;
    private int rowsVersion;

    RealmResults(Realm realm, RealmQuery<E> query) {
        this.realm = realm;
        this.query = query;
    }

    private List<E> rows() {
        if (rows == null || rowsVersion != Realm.version) {
            rows = query.evaluate();
            rowsVersion = Realm.version;
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /**
     * Iterates over the rows as they are now, so deleting while iterating is safe.
     */
    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(new ArrayList<>(rows())).iterator();
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(realm, null, this);
    }

    public boolean deleteAllFromRealm() {
        List<E> snapshot = new ArrayList<>(rows());
        for (E object : snapshot) {
            Realm.delete((RealmModel) object);
        }
        return !snapshot.isEmpty();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        listeners.add(listener);
        Realm.observe(this);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        Realm.unobserve(this);
    }

    void notifyListeners() {
        if (realm != null && realm.isClosed()) {
            return;
        }
        // Listeners run after every commit whether or not these rows changed, where Realm calls
        // them only when the results change.
        for (RealmChangeListener<RealmResults<E>> listener : new ArrayList<>(listeners)) {
            listener.onChange(this);
        }
    }
}
