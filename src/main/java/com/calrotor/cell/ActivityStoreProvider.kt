/*
 * Returns the activity's ViewModel store on demand, so the store is read at invocation time.
 */
package com.calrotor.cell

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ActivityStoreProvider(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
