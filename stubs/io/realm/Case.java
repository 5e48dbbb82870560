// Stand-in for Realm Java 10's io.realm.Case (Realm's native library cannot load here).
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
