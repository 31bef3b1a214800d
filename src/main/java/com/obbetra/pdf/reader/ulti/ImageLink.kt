/*
 * Maps small integer ids to drawable resource ids for tool icons, and to hex color strings for tab
 * and icon colors; each call rebuilds its lookup table.
 */
package com.obbetra.pdf.reader.ulti

import com.obbetra.pdf.reader.R

object ImageLink {

    fun getImageLinkTools(id: Int): Int {
        val map = HashMap<Int, Int>().apply {
            put(0, R.drawable.split)
            put(1, R.drawable.merge)
            put(2, R.drawable.extract)
            put(3, R.drawable.imagepdf)
            put(4, R.drawable.saveimage)
            put(5, R.drawable.compress)
        }
        // Only ids 0 to 5 are mapped; any other id makes !! throw a NullPointerException.
        return map[id]!!
    }

    fun getImageLinkTabColor(id: Int): String {
        val map = HashMap<Int, String>().apply {
            put(0, "#000000")
            put(1, "#E6EB5151")
        }
        // Only ids 0 and 1 exist here and in getImageLinkColor; other ids throw.
        return map[id]!!
    }

    fun getImageLinkColor(id: Int): String {
        val map = HashMap<Int, String>().apply {
            put(0, "#505050")
            put(1, "#ffffff")
        }
        return map[id]!!
    }

}
