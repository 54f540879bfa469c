package com.pelnobex.shield.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Base locale : numéros bloqués et préfixes, lus hors ligne par le filtrage d'appels.
 */
@Database(entities = [BlocklistEntry::class, PrefixEntry::class], version = 1, exportSchema = false)
abstract class BlocklistDatabase : RoomDatabase() {
    abstract fun blocklistDao(): BlocklistDao
    abstract fun prefixDao(): PrefixDao

    companion object {
        @Volatile
        private var instance: BlocklistDatabase? = null

        // One instance per process, shared by the activities and the services.
        fun getInstance(context: Context): BlocklistDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    BlocklistDatabase::class.java,
                    "pelnobex_blocklist.db"
                ).build().also { instance = it }
            }
    }
}
