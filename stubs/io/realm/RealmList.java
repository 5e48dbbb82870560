// Stand-in for Realm Java 10's io.realm.RealmList (Realm's native library cannot load here): a plain
// list of model objects; a deleted object leaves it.
package io.realm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
    }

    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmQuery<E>(null, null, this).sort(fieldName, sortOrder).findAll();
    }

    public boolean deleteAllFromRealm() {
        ArrayList<E> snapshot = new ArrayList<>(this);
        for (E object : snapshot) {
            Realm.delete((RealmModel) object);
        }
        clear();
        return !snapshot.isEmpty();
    }

    /**
     * Reads the list by position as Realm's iterator does, so a deletion while iterating does not
     * throw.
     */
    @Override
    public Iterator<E> iterator() {
        return new Iterator<E>() {
            private int cursor;

            @Override
            public boolean hasNext() {
                return cursor < size();
            }

            @Override
            public E next() {
                if (cursor >= size()) {
                    throw new NoSuchElementException();
                }
                return get(cursor++);
            }

            @Override
            public void remove() {
                RealmList.this.remove(--cursor);
            }
        };
    }
}
