/*
 * Room database with a single table of Waypoint rows, reached through StorageDao, while
 * DateConverter lets Room keep any Date field as epoch milliseconds and read it back as a Date.
 */
package com.calrotor.cell.db

import androidx.room.Dao
import androidx.room.Database
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import java.util.Date

@Database(entities = [Waypoint::class], version = 1, exportSchema = false)
@TypeConverters(DateConverter::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun storageDao(): StorageDao
}

@Dao
interface StorageDao {
    /** A waypoint with the same waypointId is replaced. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(waypoint: Waypoint)

    /**
     * A blocking, non-suspend query that returns rows in no set order; Room refuses it on the main
     * thread unless the builder allows that, so callers run it on a background dispatcher.
     */
    @Query("SELECT * FROM Waypoint")
    fun getAll(): List<Waypoint>
}

class DateConverter {
    @TypeConverter
    fun toDate(value: Long?): Date? = value?.let { Date(it) }

    @TypeConverter
    fun fromDate(date: Date?): Long? = date?.time
}
