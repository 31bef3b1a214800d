package com.obbetra.pdf.reader.interfaces

import com.obbetra.pdf.reader.model.NightModeModel

/**
 * Receives the color option that was chosen.
 */
interface ItemColorClickListener {
    fun ItemColorClick(nightModeModel: NightModeModel)
}
