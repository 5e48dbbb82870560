// Stand-in for Realm Java 10's io.realm.RealmObject (Realm's native library cannot load here).
package io.realm;

public abstract class RealmObject implements RealmModel {
    // Set when the object is deleted from the store; the model's own fields hold its data.
    boolean deleted;

    public final void deleteFromRealm() {
        Realm.delete(this);
    }

    public final boolean isValid() {
        return !deleted;
    }
}
