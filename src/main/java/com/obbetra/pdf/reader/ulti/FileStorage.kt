package com.obbetra.pdf.reader.ulti

import android.app.Activity
import android.os.Environment
import android.provider.MediaStore
import com.obbetra.pdf.reader.model.ItemPDFModel
import java.io.File
import java.util.Locale

/** Finds PDF and image files on the device. */
class FileStorage {

    /** Every PDF that the media store knows of and that still exists (used below Android Q). */
    fun allPdfs(activity: Activity): ArrayList<ItemPDFModel> {
        val list = ArrayList<ItemPDFModel>()
        // The DATA column is deprecated; this query is only used below Android Q.
        @Suppress("DEPRECATION")
        val column = MediaStore.Files.FileColumns.DATA
        // A null cursor gives an empty list.
        activity.contentResolver.query(
            MediaStore.Files.getContentUri("external"), arrayOf(column),
            MediaStore.Files.FileColumns.MIME_TYPE + "=?", arrayOf("application/pdf"), null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val file = File(cursor.getString(0))
                // Media rows whose file is gone are skipped.
                if (file.isFile) list.add(toModel(file))
            }
        }
        return list
    }

    /** The PDF files under [dir] and all its folders, sorted by name. */
    fun getList(dir: File): ArrayList<ItemPDFModel> {
        val list = ArrayList<ItemPDFModel>()
        // ".pdf" is matched ignoring case, and the sort is by lowercase name. The walk skips
        // folders it cannot list.
        dir.walkTopDown().filter { it.isFile && it.name.endsWith(".pdf", true) }
            .sortedBy { it.name.lowercase(Locale.ROOT) }
            .forEach { list.add(toModel(it)) }
        return list
    }

    /** The JPEG and PNG files directly inside [dir], sorted by name. */
    fun getListFileIMG(dir: File): ArrayList<File> {
        // Not recursive. listFiles returns null for a missing or unreadable folder, which gives an
        // empty list.
        val images = dir.listFiles { file ->
            file.isFile && file.extension.lowercase(Locale.ROOT) in listOf("jpg", "jpeg", "png")
        } ?: return ArrayList()
        return ArrayList(images.sortedBy { it.name.lowercase(Locale.ROOT) })
    }

    companion object {
        /** The folder under external storage where a tool writes its files. */
        fun outputFolder(tool: String) = File(Environment.getExternalStorageDirectory(), "PDFTools/$tool").apply { mkdirs() }

        /** The model of a PDF file: its name without ".pdf", its path and its size. */
        fun toModel(file: File) = ItemPDFModel(file.name.substring(0, file.name.length - 4), file.path, readableSize(file.length()))

        /**
         * Under 1024 bytes the size is shown in bytes. Above that it divides by 1024 up to GB:
         * 1536 gives "1.5 KB", 5,000,000 gives "4.8 MB".
         */
        fun readableSize(bytes: Long): String {
            if (bytes < 1024) return "$bytes B"
            val units = arrayOf("KB", "MB", "GB")
            var value = bytes / 1024.0
            var unit = 0
            while (value >= 1024 && unit < units.size - 1) {
                value /= 1024
                unit++
            }
            // Locale.US keeps a dot as the decimal mark.
            return String.format(Locale.US, "%.1f %s", value, units[unit])
        }
    }
}
