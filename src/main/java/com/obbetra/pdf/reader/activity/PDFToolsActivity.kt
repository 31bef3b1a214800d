/*
 * Shows a three-column grid of six PDF tools and turns a tap on one into a screen launch. onCreate
 * builds the tool list first, then the toolbar, then the RecyclerView, whose adapter is given this
 * activity as its ItemToolClickListener. Taps come back through onItemToolClick, which starts
 * SelectPDFActivity with an action extra naming the operation, or SelectImagesActivity for
 * image-to-PDF.
 */
package com.obbetra.pdf.reader.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import androidx.annotation.AttrRes
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obbetra.pdf.reader.R
import com.obbetra.pdf.reader.adapter.ToolsAdapter
import com.obbetra.pdf.reader.interfaces.ItemToolClickListener
import com.obbetra.pdf.reader.model.ToolsModel
import com.obbetra.pdf.reader.ulti.Action
import com.obbetra.pdf.reader.ulti.ConstantSPKey

class PDFToolsActivity : BaseActivity(), ItemToolClickListener {

    lateinit var mListTool: ArrayList<ToolsModel>
    lateinit var toolsAdapter: ToolsAdapter
    lateinit var sharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdftools)
        // This must run before initRecyclerView, because the adapter reads the lateinit mListTool,
        // and reading it before assignment throws.
        initDataTools()
        val toolbar = findViewById<Toolbar>(R.id.tb_tool)
        setSupportActionBar(toolbar)
        // The non-null assertion holds because setSupportActionBar has just installed the toolbar
        // as the action bar.
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.title = getString(R.string.pdf_tools)
        initRecyclerView()
    }


    /**
     * As an extension declared inside the activity, it can only be called within this class; it
     * resolves a theme attribute, following references when resolveRefs is true, and returns the
     * raw data of the resolved value.
     */
    fun Context.getColorFromAttr(
        @AttrRes attrColor: Int,
        typedValue: TypedValue = TypedValue(),
        resolveRefs: Boolean = true
    ): Int {
        theme.resolveAttribute(attrColor, typedValue, resolveRefs)
        return typedValue.data
    }


    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.rv_tools).setHasFixedSize(true)
        toolsAdapter = ToolsAdapter(this, mListTool, this)
        // With three columns, the six tools fill two rows of three.
        findViewById<RecyclerView>(R.id.rv_tools).layoutManager = GridLayoutManager(this, 3)
        findViewById<RecyclerView>(R.id.rv_tools).adapter = toolsAdapter
        toolsAdapter.notifyDataSetChanged()
    }

    private fun initDataTools() {
        // Each tool's first argument is its index, 0 to 5, and onItemToolClick switches on it, so
        // order and numbers here must match the branches there.
        mListTool = ArrayList()
        mListTool.add(ToolsModel(0, getString(R.string.split_pdf)))
        mListTool.add(ToolsModel(1, getString(R.string.merge_pdf)))
        mListTool.add(ToolsModel(2, getString(R.string.extract_img)))
        mListTool.add(ToolsModel(3, getString(R.string.img_to_pdf)))
        mListTool.add(ToolsModel(4, getString(R.string.pdf_to_img)))
        mListTool.add(ToolsModel(5, getString(R.string.compress_pdf)))
    }

    // The image field holds the tool index assigned in initDataTools
    override fun onItemToolClick(toolsModel: ToolsModel) {
        when (toolsModel.image) {
            // Every PDF-based tool opens the same SelectPDFActivity; only the ACTION_INTENT value
            // changes, and ST_IT is set to ST_ALL in each case.
            0 -> startActivity(
                Intent(this, SelectPDFActivity::class.java)
                    .putExtra(Action.ACTION_INTENT, Action.SPLIT_PDF)
                    .putExtra(Action.ST_IT, Action.ST_ALL)
            )
            1 -> startActivity(
                Intent(this, SelectPDFActivity::class.java)
                    .putExtra(Action.ACTION_INTENT, Action.MERGE_PDF)
                    .putExtra(Action.ST_IT, Action.ST_ALL)
            )
            2 -> startActivity(
                Intent(this, SelectPDFActivity::class.java)
                    .putExtra(Action.ACTION_INTENT, Action.EXTRACT_IMG)
                    .putExtra(Action.ST_IT, Action.ST_ALL)
            )
            // Image-to-PDF starts from picking images, not a PDF, so it opens the image picker
            // with no extras.
            3 -> startActivity(
                Intent(this, SelectImagesActivity::class.java)
            )
            4 -> startActivity(
                Intent(this, SelectPDFActivity::class.java)
                    .putExtra(Action.ACTION_INTENT, Action.PDF_TO_IMG)
                    .putExtra(Action.ST_IT, Action.ST_ALL)
            )
            5 -> startActivity(
                Intent(this, SelectPDFActivity::class.java)
                    .putExtra(Action.ACTION_INTENT, Action.COMPRESS_PDF)
                    .putExtra(Action.ST_IT, Action.ST_ALL)
            )

        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the Up arrow closes the screen, but true is returned for every item, so no item is
        // passed on to the default handling.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return true
    }

    val listener = object : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(sharedPrefs: SharedPreferences?, key: String?) {
            if (key.equals(ConstantSPKey.VALUE_COLOR)) {
            } else if (key.equals(ConstantSPKey.NIGHT_MODE)) {
            }
        }
    }
}
