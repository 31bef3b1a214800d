package com.obbetra.pdf.reader.activity

import android.graphics.Bitmap
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.obbetra.pdf.reader.DAO.UserRoomDatabase
import com.obbetra.pdf.reader.R
import com.obbetra.pdf.reader.model.Data
import com.obbetra.pdf.reader.model.ItemPDFModel
import com.obbetra.pdf.reader.ulti.ConstantSPKey
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.io.File

/**
 * Shows the pages of the PDF given under [ConstantSPKey.INFO_PDF], laid out as the reader settings
 * say, and records the file as recently opened.
 */
class ReadPDFActivity : BaseActivity() {

    val pages = ArrayList<Bitmap>()
    var zoom = 1f
    private var swipeMode = false
    private var nightMode = false
    private lateinit var recyclerPages: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_read_pdf)
        val model = intent.getSerializableExtra(ConstantSPKey.INFO_PDF) as ItemPDFModel
        setSupportActionBar(findViewById<Toolbar>(R.id.tb_read))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = model.name

        val settings = getSharedPreferences(ConstantSPKey.ACTIVITY_SETTING_KEY, MODE_PRIVATE)
        swipeMode = settings.getBoolean(ConstantSPKey.SWIPE_MODE, false)
        nightMode = settings.getBoolean(ConstantSPKey.NIGHT_MODE, false)
        val horizontal = settings.getBoolean(ConstantSPKey.HORIZONTAL_SCROLL_MODE, false)
        recyclerPages = findViewById(R.id.rv_pages)
        recyclerPages.layoutManager = LinearLayoutManager(
            this, if (horizontal) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL, false
        )
        if (swipeMode) PagerSnapHelper().attachToRecyclerView(recyclerPages)

        findViewById<View>(R.id.zoom_controls).visibility =
            if (settings.getBoolean(ConstantSPKey.HIDE_ZOOM_MODE, false)) View.GONE else View.VISIBLE
        findViewById<View>(R.id.zoom_in).setOnClickListener { changeZoom(zoom * 1.25f) }
        findViewById<View>(R.id.zoom_out).setOnClickListener { changeZoom(zoom / 1.25f) }

        val path = model.path
        Thread { UserRoomDatabase.getDatabase(applicationContext).dataDao().insert(Data(path)) }.start()
        LoadPages(path).execute()
    }

    private fun changeZoom(value: Float) {
        zoom = value.coerceIn(0.5f, 4f)
        recyclerPages.adapter?.notifyDataSetChanged()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return true
    }

    /** Renders every page off the main thread; a file that is no readable PDF closes the screen. */
    inner class LoadPages(private val path: String) : AsyncTask<Void, Void, List<Bitmap>?>() {
        override fun doInBackground(vararg params: Void?): List<Bitmap>? {
            return try {
                PDFBoxResourceLoader.init(applicationContext)
                PDDocument.load(File(path)).use { document ->
                    val renderer = PDFRenderer(document)
                    (0 until document.numberOfPages).map { renderer.renderImage(it, 1.5f) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        override fun onPostExecute(result: List<Bitmap>?) {
            if (result == null) {
                Toast.makeText(this@ReadPDFActivity, getString(R.string.error_read_pdf), Toast.LENGTH_LONG).show()
                finish()
                return
            }
            pages.addAll(result)
            recyclerPages.adapter = PageAdapter()
        }
    }

    inner class PageAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val invert = ColorMatrixColorFilter(
            ColorMatrix(floatArrayOf(-1f, 0f, 0f, 0f, 255f, 0f, -1f, 0f, 0f, 255f, 0f, 0f, -1f, 0f, 255f, 0f, 0f, 0f, 1f, 0f))
        )

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_pdf_page, parent, false)
            ) {}

        override fun getItemCount(): Int = pages.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val image = holder.itemView as ImageView
            image.setImageBitmap(pages[position])
            image.colorFilter = if (nightMode) invert else null
            val width = if (recyclerPages.width > 0) recyclerPages.width else resources.displayMetrics.widthPixels
            // Swipe mode gives each page the whole screen, so one page shows at a time.
            image.layoutParams = image.layoutParams.apply {
                this.width = if (swipeMode) ViewGroup.LayoutParams.MATCH_PARENT else (width * zoom).toInt()
                height = if (swipeMode) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
    }
}
