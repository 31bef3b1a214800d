package com.obbetra.pdf.reader.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A recently opened file, keyed by its path. */
@Entity(tableName = "table_favorite")
data class Data(@PrimaryKey @ColumnInfo(name = "path") val path: String)
