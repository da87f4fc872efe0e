/*
 * Sets up the process when it starts: stores itself in a static instance, plants a Timber debug
 * tree, initializes MapKit and builds the Room database. A failure in MapKit or Room is logged,
 * not rethrown. The default SharedPreferences and the SysPrefs wrapped around them are created
 * lazily on first use. The remaining methods are toast and dialog helpers that any screen can call
 * through instance. database() returns null when the Room build failed, so callers must handle
 * null.
 */
package com.calrotor.cell

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.room.Room
import com.calrotor.cell.db.AppDatabase
import com.yandex.mapkit.MapKitFactory
import es.dmoral.toasty.Toasty
import timber.log.Timber

class UraganApplication: Application() {
    val prefs by lazy { PreferenceManager.getDefaultSharedPreferences(this) }
    val sysPrefs by lazy { SysPrefs(prefs) }

    companion object {
        /**
         * Assigned at the start of onCreate; a read before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: UraganApplication
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        Timber.plant(Timber.DebugTree())
        Timber.d("Device Fingerprint: ${Build.FINGERPRINT} Model: ${Build.MODEL}")

        // yandex maps init
        try {
            MapKitFactory.setApiKey("YOUR_MAPKIT_API_KEY")
            MapKitFactory.initialize(this)
        } catch (e: Exception) {
            Timber.d("Error: ${e.message}")
        }

        // Room database
        try {
            roomDatabase = Room.databaseBuilder(this,
                AppDatabase::class.java, "uragan.db")
                .build()
        } catch (e: Exception) {
            Timber.d("DB init error: ${e.message}")
        }
    }

    fun showModalError(context: Context, title: String, message: String, listenerOk: DialogInterface.OnClickListener?) {
        val alertDialog = AlertDialog.Builder(context)
        // A blank title falls back to a fixed default, so the dialog never shows an empty heading.
        alertDialog.setTitle(if (title.isBlank()) "Ошибка" else title)
        alertDialog.setMessage(message)
        alertDialog.setPositiveButton("\u041e\u041a", listenerOk)
        alertDialog.setCancelable(true)
        alertDialog.show()
    }

    fun showModalInfo(context: Context, title: String, message: String, listenerOk: DialogInterface.OnClickListener?) {
        val alertDialog = AlertDialog.Builder(context)
        alertDialog.setTitle(title)
        alertDialog.setMessage(message)
        alertDialog.setPositiveButton("\u041e\u041a", listenerOk)
        alertDialog.setCancelable(true)
        alertDialog.show()
    }

    fun showError(context: Context, s: String) {
        Toasty.error(context, s, Toast.LENGTH_LONG).show()
    }

    fun noNetwork(context: Context) {
        showError(context, "Проверьте соединение!")
    }

    fun showInfo(context: Context, s: String) {
        Toasty.info(context, s, Toast.LENGTH_LONG).show()
    }

    fun isEmulator(): Boolean = false

    fun showSuccess(context: Context, s: String) {
        Toasty.success(context, s, Toast.LENGTH_LONG).show()
    }

    /**
     * Returns the builder without showing it, so the caller can adjust it further and then call
     * show or create.
     */
    fun getQB(act: Activity, title: String, question: String, listenerYes: DialogInterface.OnClickListener?, listenerNo: DialogInterface.OnClickListener?): AlertDialog.Builder {
        val mBuilder = AlertDialog.Builder(act)
        mBuilder.setTitle(title)
        mBuilder.setMessage(question)
        mBuilder.setPositiveButton("Да", listenerYes)
        mBuilder.setNegativeButton("Нет", listenerNo)
        mBuilder.setCancelable( true )
        return mBuilder
    }

    /**
     * Stays null when the database build in onCreate threw.
     */
    private var roomDatabase: AppDatabase? = null

    fun database(): AppDatabase? = roomDatabase

    fun getVersion(): String = "1.1 (5)"

}
