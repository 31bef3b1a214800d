package com.obbetra.pdf.reader.activity

import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obbetra.pdf.reader.R
import com.obbetra.pdf.reader.adapter.AllFilesAdapter
import com.obbetra.pdf.reader.interfaces.ItemClickListener
import com.obbetra.pdf.reader.interfaces.ItemMenuClickListener
import com.obbetra.pdf.reader.model.ItemPDFModel
import com.obbetra.pdf.reader.ulti.Action
import com.obbetra.pdf.reader.ulti.FileStorage
import com.obbetra.pdf.reader.ulti.NetworkUtil
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility
import com.tom_roush.pdfbox.multipdf.Splitter
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.io.File
import java.io.FileOutputStream

/**
 * Lists the PDFs on the device for the tool named under [Action.ACTION_INTENT]: a tap runs the
 * tool on that file; for Merge, taps pick files in order and the button merges them.
 */
class SelectPDFActivity : BaseActivity(), ItemClickListener, ItemMenuClickListener, NetworkUtil.Consumer {

    /**
     * Set once in onCreate from the intent extra. It decides the title, whether the merge button
     * shows, and what a tap does.
     */
    lateinit var action: String
    /**
     * Merge picks, kept in tap order. runTool adds sources in list order, so this order becomes
     * the page order of the merged file.
     */
    val picked = ArrayList<ItemPDFModel>()
    private lateinit var mergeButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_pdf)
        // The extra is required: starting this screen without it throws here.
        action = intent.getStringExtra(Action.ACTION_INTENT)!!
        setSupportActionBar(findViewById<Toolbar>(R.id.tb_select_pdf))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // Any action not matched below gets the compress title.
        supportActionBar!!.title = getString(
            when (action) {
                Action.SPLIT_PDF -> R.string.split_pdf
                Action.MERGE_PDF -> R.string.merge_pdf
                Action.EXTRACT_IMG -> R.string.extract_img
                Action.PDF_TO_IMG -> R.string.pdf_to_img
                else -> R.string.compress_pdf
            }
        )
        // The click listener is set for every action, but the button is only visible for Merge.
        mergeButton = findViewById(R.id.bt_merge)
        if (action == Action.MERGE_PDF) mergeButton.visibility = View.VISIBLE
        mergeButton.setOnClickListener {
            // With fewer than two picks nothing runs. A copy is handed over, so taps made while
            // the merge runs cannot change the files it reads.
            if (picked.size < 2) Toast.makeText(this, getString(R.string.merge_need_two), Toast.LENGTH_SHORT).show()
            else runOn(ArrayList(picked))
        }
        // Loading is done off the main thread; the list stays empty until it finishes.
        LoadFiles().execute()
    }

    override fun onItemClickListener(itemPDFModel: ItemPDFModel) {
        // Every tool except Merge runs at once on the single tapped file.
        if (action != Action.MERGE_PDF) {
            runOn(listOf(itemPDFModel))
            return
        }
        // A tap toggles the pick. ItemPDFModel has no equals, so only the same instance from this
        // list is found and removed.
        if (!picked.remove(itemPDFModel)) picked.add(itemPDFModel)
        // Shows the running count, e.g. three picks give "(3)".
        mergeButton.text = "${getString(R.string.merge_selected)} (${picked.size})"
    }

    /**
     * The item menu does exactly what a tap does.
     */
    override fun onItemMenuClick(itemPDFModel: ItemPDFModel) = onItemClickListener(itemPDFModel)

    /**
     * This screen ignores network state.
     */
    override fun accept(internet: Boolean?) {
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns true for every item, so no item is passed on.
        if (item.itemId == android.R.id.home) finish()
        return true
    }

    inner class LoadFiles : AsyncTask<Void, Void, ArrayList<ItemPDFModel>>() {
        /**
         * Below Android Q the media store is queried; from Q up, external storage is walked
         * instead.
         */
        override fun doInBackground(vararg params: Void?): ArrayList<ItemPDFModel> =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) FileStorage().allPdfs(this@SelectPDFActivity)
            else FileStorage().getList(Environment.getExternalStorageDirectory())

        /**
         * The adapter is built only once, when loading ends; this activity is both its click and
         * its menu listener.
         */
        override fun onPostExecute(result: ArrayList<ItemPDFModel>) {
            val recycler = findViewById<RecyclerView>(R.id.rv_select_pdf)
            recycler.layoutManager = LinearLayoutManager(this@SelectPDFActivity)
            recycler.adapter = AllFilesAdapter(this@SelectPDFActivity, result, false, 0, this@SelectPDFActivity, this@SelectPDFActivity)
        }
    }

    /** Runs the tool on [files] off the main thread; its output goes to the tool's folder. */
    private fun runOn(files: List<ItemPDFModel>) =
        ToolTask(this) { FileStorage.outputFolder(action).also { runTool(action, files, it) } }.execute()

    /**
     * runTool uses no activity state, so it can run on the background thread.
     */
    companion object {
        /** Writes the result of [action] on [files] into [out]. */
        fun runTool(action: String, files: List<ItemPDFModel>, out: File) {
            // Sources are merged in list order. The millisecond stamp keeps repeated merges from
            // overwriting each other.
            if (action == Action.MERGE_PDF) {
                val merger = PDFMergerUtility()
                files.forEach { merger.addSource(File(it.path)) }
                merger.destinationFileName = File(out, "merged_${System.currentTimeMillis()}.pdf").path
                // The whole merge is held in memory, with no temporary files.
                merger.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly())
                return
            }
            // All other tools use only the first file. An empty list throws here, and ToolTask
            // reports that as a failure.
            val source = File(files[0].path)
            val name = files[0].name
            // use closes the document even when a step throws.
            PDDocument.load(source).use { document ->
                when (action) {
                    // Each page becomes its own document, numbered from 1: a three-page "a" gives
                    // a_1.pdf to a_3.pdf.
                    Action.SPLIT_PDF -> Splitter().split(document).forEachIndexed { i, page ->
                        page.use { it.save(File(out, "${name}_${i + 1}.pdf")) }
                    }
                    // The counter runs across all pages, so names stay unique: image_1, image_2,
                    // and so on.
                    Action.EXTRACT_IMG -> {
                        var count = 0
                        eachImage(document) { image, _, _ ->
                            savePng(image.image, File(out, "${name}_image_${++count}.png"))
                        }
                    }
                    Action.PDF_TO_IMG -> {
                        val renderer = PDFRenderer(document)
                        // Pages are 0-based here and 1-based in file names. At 100 DPI an 8.5 x 11
                        // inch page renders at 850 x 1100 pixels.
                        for (i in 0 until document.numberOfPages) {
                            savePng(renderer.renderImageWithDPI(i, 100f), File(out, "${name}_page_${i + 1}.png"))
                        }
                    }
                    Action.COMPRESS_PDF -> {
                        // Each image is replaced under its own key, so page content that names the
                        // key draws the JPEG at quality 0.5.
                        eachImage(document) { image, resources, key ->
                            resources.put(key, JPEGFactory.createFromImage(document, image.image, 0.5f))
                        }
                        val result = File(out, "${name}_compressed.pdf")
                        // Saved to a new file; the source is never written.
                        document.save(result)
                        // Re-encoding cannot shrink every file: never hand back a larger one.
                        if (result.length() > source.length()) source.copyTo(result, true)
                    }
                }
            }
        }

        // Calls block for every image XObject on every page, with the resources and key that name
        // it, so block can replace it.
        private fun eachImage(
            document: PDDocument,
            block: (PDImageXObject, com.tom_roush.pdfbox.pdmodel.PDResources, com.tom_roush.pdfbox.cos.COSName) -> Unit
        ) {
            for (page in document.pages) {
                // A page without resources is skipped.
                val resources = page.resources ?: continue
                // Names are copied first because block may put into these same resources while
                // they are being iterated.
                for (key in resources.xObjectNames.toList()) {
                    val xObject = resources.getXObject(key)
                    // Other XObjects, forms included, are skipped, so images inside forms are not
                    // reached.
                    if (xObject is PDImageXObject) block(xObject, resources, key)
                }
            }
        }

        private fun savePng(bitmap: Bitmap, file: File) {
            // PNG is lossless, so the quality 100 has no effect. use closes the stream.
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
