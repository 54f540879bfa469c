package com.pelnobex.shield.data

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query

/**
 * Un préfixe de démarchage (ex. +33162) reçu à la synchronisation.
 */
@Entity(tableName = "prefixes")
data class PrefixEntry(
    @PrimaryKey val prefix: String,
    val label: String,
    val lastUpdated: Long
)

@Dao
interface PrefixDao {
    @Query("SELECT * FROM prefixes")
    fun getAll(): List<PrefixEntry>

    @Query("DELETE FROM prefixes")
    fun deleteAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(entries: List<PrefixEntry>)
}
