package com.obbetra.pdf.reader.ulti

/**
 * Tool names also name the output folders, so changing one moves a tool's output.
 */
object Action {
    const val ACTION_FRAG_LAYOUT = "com.obbetra.pdf.reader.ACTION_FRAG_LAYOUT"
    const val ACTION_INTENT = "action_intent"
    const val ST_IT = "st_it"
    const val ST_ALL = "st_all"
    const val SPLIT_PDF = "split_pdf"
    const val MERGE_PDF = "merge_pdf"
    const val EXTRACT_IMG = "extract_img"
    const val PDF_TO_IMG = "pdf_to_img"
    const val COMPRESS_PDF = "compress_pdf"
    const val IMAGE_URIS = "image_uris"
}
