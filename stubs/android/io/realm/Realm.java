// Stand-in for Realm's io.realm.Realm, whose native library loads on Android alone: one store in
// memory for the whole process, seen by every screen, with just the members that the app calls.
package io.realm;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class Realm {
    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Realm DEFAULT = new Realm();

    final List<RealmObject> objects = new ArrayList<>();

    public static void init(Context context) {
    }

    public static Realm getDefaultInstance() {
        return DEFAULT;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(this, type);
    }

    public void insert(RealmObject object) {
        object.realm = this;
        objects.add(object);
    }

    /**
     * No rollback here; Realm cancels the transaction when the block throws.
     */
    public void executeTransaction(Transaction transaction) {
        transaction.execute(this);
    }

    /** The store lives as long as the process, so there is no handle to release. */
    public void close() {
    }

    /** Runs at once, on the caller's thread. */
    public void executeTransactionAsync(Transaction transaction) {
        transaction.execute(this);
    }
}
