/*
 * Backs a Kotlin property with one SharedPreferences key, and picks the typed getter or putter
 * from the runtime type of the default or assigned value. A read returns the stored value, or the
 * default when the key is absent. A write goes through an editor committed asynchronously with
 * apply. Only Boolean, Int, Float, Long and String are handled; any other type throws
 * NotFoundImplementationException on first access, not at construction.
 */
package com.calrotor.cell

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class PreferencesDelegate<TValue>(
    private val prefs: SharedPreferences,
    private val name: String,
    private val defValue: TValue
) : ReadWriteProperty<Any?, TValue> {

    override fun getValue(thisRef: Any?, property: KProperty<*>): TValue {
        val res: Any =
            when (defValue) {
                is Boolean ->
                    prefs.getBoolean(name, defValue)
                is Int ->
                    prefs.getInt(name, defValue)
                is Float ->
                    prefs.getFloat(name, defValue)
                is Long ->
                    prefs.getLong(name, defValue)
                is String ->
                    prefs.getString(name, defValue) ?: defValue
                else ->
                    throw NotFoundImplementationException(defValue)
            }
        // The unchecked cast holds because each branch reads the same type as defValue, which is
        // already a TValue.
        return res as TValue
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: TValue) {
        val editor: SharedPreferences.Editor = prefs.edit()
        when (value) {
            is Boolean ->
                editor.putBoolean(name, value)
            is Int ->
                editor.putInt(name, value)
            is Float ->
                editor.putFloat(name, value)
            is Long ->
                editor.putLong(name, value)
            is String ->
                editor.putString(name, value)
            else ->
                throw NotFoundImplementationException(value)
        }
        editor.apply()
    }

    class NotFoundImplementationException(defValue: Any?) :
        Exception("not found implementation for $defValue")
}
