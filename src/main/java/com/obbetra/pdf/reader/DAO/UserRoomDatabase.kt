/*
 * Builds one shared Room database named user_database that holds the Data entity and hands out its
 * DataDao. getDatabase creates the instance lazily under a lock and caches it in a volatile field,
 * so later callers reuse the same object. A version change with no migration drops and recreates
 * the tables, which loses the stored rows. An open callback starts a background task each time the
 * database opens.
 */
package com.obbetra.pdf.reader.DAO

import android.content.Context
import android.os.AsyncTask
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.obbetra.pdf.reader.model.Data

@Database(entities = [Data::class], version = 3, exportSchema = false)
abstract class UserRoomDatabase : RoomDatabase() {

    abstract fun dataDao(): DataDao

    companion object {
        /**
         * Volatile makes the instance written by the building thread visible to the unlocked read
         * at the top of getDatabase.
         */
        @Volatile
        private var INSTANCE: UserRoomDatabase? = null
        fun getDatabase(context: Context): UserRoomDatabase {
            // Copying the field into a local means the null check and the return use the same
            // value.
            val tempInstance = INSTANCE
            if (tempInstance != null) {
                return tempInstance
            }
            // Double-checked locking: a second caller may reach here after another thread built
            // the instance, so the lock checks again before building.
            synchronized(this) {
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    UserRoomDatabase::class.java, "user_database"
                )
                    .fallbackToDestructiveMigration()
                    .addCallback(
                        sRoomDatabaseCallback
                    ).build()
                INSTANCE = instance
                return instance
            }
        }

        private val sRoomDatabaseCallback: RoomDatabase.Callback =
            object : RoomDatabase.Callback() {
                override fun onOpen(db: SupportSQLiteDatabase) {
                    super.onOpen(db)
                    // The callback reads the cached INSTANCE instead of using the db argument, and
                    // it starts no task while INSTANCE is still null.
                    val database = INSTANCE
                    if (database != null) {
                        PopulateDbAsync(database).execute()
                    }
                }
            }

    }

    private class PopulateDbAsync internal constructor(db: UserRoomDatabase) :
        AsyncTask<Void?, Void?, Void?>() {
        private val mDataDao: DataDao = db.dataDao()
        protected override fun doInBackground(vararg params: Void?): Void? {
            return null
        }

    }


}
