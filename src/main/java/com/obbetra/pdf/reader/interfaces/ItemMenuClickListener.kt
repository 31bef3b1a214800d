package com.obbetra.pdf.reader.interfaces

import com.obbetra.pdf.reader.model.ItemPDFModel

/**
 * Receives the PDF whose item menu was used.
 */
interface ItemMenuClickListener {
    fun onItemMenuClick(itemPDFModel: ItemPDFModel)
}
