package com.obbetra.pdf.reader.interfaces

import com.obbetra.pdf.reader.model.ItemPDFModel

/**
 * Receives the PDF row that was tapped.
 */
interface ItemClickListener {
    fun onItemClickListener(itemPDFModel: ItemPDFModel)
}
