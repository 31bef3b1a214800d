/*
 * Room data-access interface for table_favorite: inserts rows, deletes one row by path or all
 * rows, and returns queries as LiveData lists that emit again whenever the table changes.
 */
package com.obbetra.pdf.reader.DAO

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.obbetra.pdf.reader.model.Data

@Dao
interface DataDao {

    @Query("DELETE FROM table_favorite")
    fun deleteAllData()

    @Query("DELETE FROM table_favorite WHERE path = :path")
    fun deleteDataById(path: String)

    /**
     * With IGNORE, a row that conflicts with a stored one is skipped and the stored row is kept
     * unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(data: Data)

    @Query("SELECT * FROM table_favorite WHERE path = :path")
    fun selectDataByPath(path: String): LiveData<List<Data>>


    @Query("SELECT * FROM table_favorite ORDER BY path DESC")
    fun selectDataAll(): LiveData<List<Data>>

}
