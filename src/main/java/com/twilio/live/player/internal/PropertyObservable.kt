/*
 * Property delegate that calls each registered callback with the new value after every assignment;
 * observers run in registration order because the set is a LinkedHashSet.
 */
package com.twilio.live.player.internal

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class PropertyObservable<T>(initialValue: T) : ObservableProperty<T>(initialValue) {

    private val observers: MutableSet<((T) -> Unit)> = LinkedHashSet()

    /**
     * Reads the current value through this object's own getValue.
     */
    val value: T by this

    override fun afterChange(property: KProperty<*>, oldValue: T, newValue: T) {
        super.afterChange(property, oldValue, newValue)
        observers.forEach { it(newValue) }
    }

    /**
     * Adding the same lambda instance twice returns false, and it is still notified only once.
     */
    fun addObserver(onChanged: ((T) -> Unit)): Boolean {
        return observers.add(onChanged)
    }

    fun removeObserver(onChanged: ((T) -> Unit)): Boolean {
        return observers.remove(onChanged)
    }
}
