package com.obbetra.pdf.reader.activity

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obbetra.pdf.reader.R
import com.obbetra.pdf.reader.adapter.SelectImagesAdapter
import com.obbetra.pdf.reader.ulti.Action
import com.obbetra.pdf.reader.ulti.FileStorage
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import java.io.File

/** Shows the images given under [Action.IMAGE_URIS] in order and writes them as one PDF. */
class OrganizeImagesActivity : BaseActivity() {

    lateinit var paths: ArrayList<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_organize_images)
        paths = intent.getStringArrayListExtra(Action.IMAGE_URIS)!!
        setSupportActionBar(findViewById<Toolbar>(R.id.tb_organize))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = getString(R.string.img_to_pdf)
        val recycler = findViewById<RecyclerView>(R.id.rv_organize)
        recycler.layoutManager = GridLayoutManager(this, 3)
        recycler.adapter = SelectImagesAdapter(this, ArrayList(paths.map { Uri.parse(it) }))
        findViewById<View>(R.id.bt_create_pdf).setOnClickListener { ToolTask(this) { createPdf() }.execute() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return true
    }

    /** Writes the images, a page each at its own size, into a new PDF in the tool's folder. */
    private fun createPdf(): File {
        val file = File(FileStorage.outputFolder("img_to_pdf"), "images_${System.currentTimeMillis()}.pdf")
        PDDocument().use { document ->
            for (path in paths) {
                val bitmap = BitmapFactory.decodeFile(path)
                val image = if (path.endsWith(".png", true)) LosslessFactory.createFromImage(document, bitmap)
                else JPEGFactory.createFromImage(document, bitmap)
                val page = PDPage(PDRectangle(bitmap.width.toFloat(), bitmap.height.toFloat()))
                document.addPage(page)
                PDPageContentStream(document, page).use {
                    it.drawImage(image, 0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
                }
            }
            document.save(file)
        }
        return file
    }
}
