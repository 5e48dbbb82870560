// Stand-in for Realm Java 10's io.realm.RealmChangeListener (Realm's native library cannot load here).
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
