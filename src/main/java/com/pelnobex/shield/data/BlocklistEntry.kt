package com.pelnobex.shield.data

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query

/**
 * Un numéro de la liste de blocage locale, stocké sous sa forme normalisée (+33…).
 */
@Entity(tableName = "blocklist")
data class BlocklistEntry(
    @PrimaryKey val phoneNumber: String,
    val status: String,
    val label: String,
    val source: String,
    val trustScore: Double,
    val lastUpdated: Long = System.currentTimeMillis()
)

@Dao
interface BlocklistDao {
    /**
     * A number stored again, by a re-sync or a user report, replaces the earlier entry.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entry: BlocklistEntry)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(entries: List<BlocklistEntry>)

    @Query("SELECT * FROM blocklist WHERE phoneNumber = :number LIMIT 1")
    fun findByNumber(number: String): BlocklistEntry?

    @Query("SELECT COUNT(*) FROM blocklist")
    fun count(): Int
}
