// Stand-in for Realm Java 10's io.realm.RealmModel (Realm's native library cannot load here).
package io.realm;

public interface RealmModel {
}
