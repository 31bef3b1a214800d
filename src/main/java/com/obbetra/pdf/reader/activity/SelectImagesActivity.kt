/*
 * Lets the user pick images from a folder on external storage and passes them on to be arranged. A
 * spinner picks the folder; each selection starts a LoadImages task that lists image files on a
 * background thread and builds an adapter, then attaches it to a three-column grid on the main
 * thread. When the adapter reports a selection through onMultiSelectedPDF, the chosen paths go to
 * OrganizeImagesActivity under Action.IMAGE_URIS.
 */
package com.obbetra.pdf.reader.activity

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ProgressBar
import android.widget.Spinner
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obbetra.pdf.reader.R
import com.obbetra.pdf.reader.adapter.SelectImagesAdapter
import com.obbetra.pdf.reader.ulti.Action
import com.obbetra.pdf.reader.ulti.FileStorage
import java.io.File

class SelectImagesActivity : BaseActivity(), SelectImagesAdapter.OnImageSelectedListener {

    lateinit var sharedPreferences: SharedPreferences

    internal var selectedListener: AdapterView.OnItemSelectedListener = object :
        AdapterView.OnItemSelectedListener {

        // Each position maps to a folder under external storage: 0 root, 1 DCIM, 2 Download, 3
        // Pictures, 4 the WhatsApp images folder; other positions load nothing.
        override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
            if (position == 0) {
                LoadImages("/").execute()
            } else if (position == 1) {
                LoadImages("/DCIM/").execute()
            } else if (position == 2) {
                LoadImages("/Download/").execute()
            } else if (position == 3) {
                LoadImages("/Pictures/").execute()
            } else if (position == 4) {
                LoadImages("/WhatsApp/Media/WhatsApp Images/").execute()
            }
        }

        override fun onNothingSelected(adapterView: AdapterView<*>) {
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return true
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_select_images)
        val toolbar = findViewById<Toolbar>(R.id.tb_select_image)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = ""
        // The selection is set before the listener is attached, but a Spinner reports selections
        // during layout, so the listener still gets position 3 and Pictures loads first.
        findViewById<Spinner>(R.id.spinner_img_directories).setSelection(3)
        findViewById<Spinner>(R.id.spinner_img_directories)
            .onItemSelectedListener = selectedListener

    }

    /**
     * Despite the name, the list holds image path strings from the adapter, forwarded unchanged.
     */
    override fun onMultiSelectedPDF(arrayList: ArrayList<String>) {
        val intent = Intent(this, OrganizeImagesActivity::class.java)
        intent.putStringArrayListExtra(Action.IMAGE_URIS, arrayList)
        startActivity(intent)
    }


    /**
     * An inner class, so it can reach the activity's views and use the activity as the adapter's
     * context.
     */
    inner class LoadImages(imageDir: String) : AsyncTask<Void, Void, Void>() {

        private val imageDir: String
        /**
         * Carries the adapter built in doInBackground over to onPostExecute; it stays null until
         * doInBackground finishes.
         */
        private var adapter: SelectImagesAdapter? = null

        override fun onPreExecute() {
            super.onPreExecute()
            findViewById<ProgressBar>(R.id.progress_bar_select_images).visibility =
                View.VISIBLE;
        }


        override fun doInBackground(vararg p0: Void?): Void? {

            // The folder suffix is added to the storage root, for example a root of
            // /storage/emulated/0 with "/DCIM/" gives /storage/emulated/0/DCIM/.
            val imagePath =
                Environment.getExternalStorageDirectory().toString() + this.imageDir
            val files = FileStorage().getListFileIMG(File(imagePath))
            val itemImageModel = ArrayList<Uri>()

            for (f in files) {
                // Parsing a plain file path gives a Uri with no scheme, holding only the path.
                itemImageModel.add(Uri.parse(f.path))
            }
            // Only the adapter is built here; attaching it to the RecyclerView waits for
            // onPostExecute, because views must be touched on the main thread.
            adapter = SelectImagesAdapter(this@SelectImagesActivity, itemImageModel)
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            findViewById<ProgressBar>(R.id.progress_bar_select_images).visibility = View.GONE
            // A fresh grid layout manager is set on every folder load, with three columns
            // scrolling vertically.
            findViewById<RecyclerView>(R.id.recycler_view_select_images).layoutManager =
                GridLayoutManager(
                    this@SelectImagesActivity,
                    3, GridLayoutManager.VERTICAL,
                    false
                )
            findViewById<RecyclerView>(R.id.recycler_view_select_images).adapter =
                adapter;
        }

        /**
         * Keeps the constructor's folder suffix for doInBackground to use.
         */
        init {
            this.imageDir = imageDir
        }
    }

    companion object {
        val TAG = "SelectImagesActivity"
    }
}
