// Stand-in for Realm Java 10's io.realm.Sort (Realm's native library cannot load here).
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
