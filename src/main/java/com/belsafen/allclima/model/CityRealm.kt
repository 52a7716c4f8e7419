/*
 * One saved city, kept by the store under its service id; the class and field are open so Realm
 * can subclass them.
 */
package com.belsafen.allclima.model

import io.realm.RealmObject

/** A saved city, stored by its weather service id. */
open class CityRealm : RealmObject() {
    open var id: Int = 0
}
