// Stand-in for Realm's io.realm.RealmObject: an object that a Realm stores.
package io.realm;

public abstract class RealmObject {
    Realm realm;

    /**
     * There is no check for an open write transaction, which Realm's deleteFromRealm requires.
     */
    public final void deleteFromRealm() {
        realm.objects.remove(this);
    }
}
