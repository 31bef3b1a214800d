/*
 * Lists the PDF files found on device storage in a RecyclerView and lets the user search them and
 * delete, share or rename each one. When the view is created, GetFile scans storage on a
 * background thread and fills mListItem, then postExcute hides the loading label and
 * updateRecyclerView builds a fresh adapter and layout manager from that list. Each onResume runs
 * CheckFile, which rescans and swaps in the new list only when its size differs. A broadcast of
 * Action.ACTION_FRAG_LAYOUT also rebuilds the view; its receiver is registered in onAttach and
 * unregistered in onDestroy.
 */
package com.obbetra.pdf.reader.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obbetra.pdf.reader.R
import com.obbetra.pdf.reader.activity.BaseActivity
import com.obbetra.pdf.reader.activity.MainActivity
import com.obbetra.pdf.reader.adapter.AllFilesAdapter
import com.obbetra.pdf.reader.interfaces.ItemMenuClickListener
import com.obbetra.pdf.reader.model.ItemPDFModel
import com.obbetra.pdf.reader.ulti.Action
import com.obbetra.pdf.reader.ulti.FileStorage
import com.obbetra.pdf.reader.ulti.NetworkUtil

import java.io.File
import java.util.ArrayList

import kotlin.KotlinNullPointerException

class AllFilesFragment  : Fragment(), ItemMenuClickListener , NetworkUtil.Consumer{

    lateinit var mContext: Context
    /**
     * Shared list behind the adapter, the grid span lookup and the search filter; the scan tasks
     * replace it and delete and rename edit it in place.
     */
    var mListItem: ArrayList<ItemPDFModel> = ArrayList()
    lateinit var allFilesAdapter: AllFilesAdapter
    var gridLayout: Boolean = false
    lateinit var searchView: SearchView
    lateinit var menuItem: MenuItem
    lateinit var sharedPreferences: SharedPreferences
    /**
     * Set in onViewCreated so updateRecyclerView can log how many milliseconds passed since the
     * view was created.
     */
    var start: Long =0L
    var mColor = 0


    private val mOnReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Action.ACTION_FRAG_LAYOUT) updateRecyclerView()
        }
    }

    /**
     * Filters on each keystroke; returning false from submit leaves the search view's default
     * submit handling in place.
     */
    private val queryText: SearchView.OnQueryTextListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String?): Boolean {
            return false
        }

        override fun onQueryTextChange(newText: String?): Boolean {
            // Filtering is skipped while the list is still empty.
            if (mListItem.size > 0) searchItem(newText)
            return true
        }
    }

    /**
     * Network callback: a true value makes the adapter load ads, and a false value makes it take
     * its no-ads path.
     */
    override fun accept(internet: Boolean?) {
        if(internet!!){
            allFilesAdapter.updateAds()
            Log.d("fixxxx","true")
        }else{
            allFilesAdapter.updateNotLoadAds()
        }
    }

    /**
     * The option order in this array must match the indexes handled in clickItemDialog: 0 is
     * delete, 1 is share and 2 is rename.
     */
    override fun onItemMenuClick(itemPDFModel: ItemPDFModel) {
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle(itemPDFModel.name)
        builder.setItems(arrayOf("Delete", "Share","Rename")) { dialog, which ->
            clickItemDialog(
                which,
                itemPDFModel
            )
        }

        builder.create().show()
    }

    private fun clickItemDialog(which: Int, itemPDFModel: ItemPDFModel) {
        when (which) {
            0 -> deleteFile(itemPDFModel)
            1 -> shareFile(itemPDFModel)
            2-> renameFile(itemPDFModel)
        }

    }

    /**
     * Asks for confirmation first; the button labelled yes runs the deletion and the cancel button
     * only closes the dialog.
     */
    private fun deleteFile(itemPDFModel: ItemPDFModel) {

        val builder = AlertDialog.Builder(activity!!)
        builder.setMessage(getString(R.string.dialog_message_delete_file) + itemPDFModel.name + "?")

        builder.setNegativeButton(getString(R.string.yes)) { _, _ ->
            if (checkFile(itemPDFModel.path)) {
                if (remove(itemPDFModel)) Toast.makeText(
                    activity,
                    getString(R.string.delete_file_success),
                    Toast.LENGTH_SHORT
                ).show()
                else Toast.makeText(activity, getString(R.string.error_not_found_file), Toast.LENGTH_LONG).show()

            } else {
                Toast.makeText(activity, getString(R.string.error_not_found_file), Toast.LENGTH_LONG).show()
            }
        }

        builder.setPositiveButton(getString(R.string.cancel)) { _, _ ->

        }

        builder.create().show()

    }

     fun checkFile(path: String): Boolean {
        val file = File(path)
        return file.exists()

    }

    /**
     * Shares the file as application/pdf through a FileProvider content URI rather than a raw file
     * path.
     */
    private fun shareFile(item: ItemPDFModel) {
        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "application/pdf"

            val imageFileUri = FileProvider.getUriForFile(
                activity!!,
                "io.pdftool.pdf.reader.provider",
                File(item.path)
            )
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageFileUri)
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
            startActivity(Intent.createChooser(shareIntent, "Share ${item.name}.pdf"))
        } catch (e: Exception) {
            Toast.makeText(
                activity, "Don't have any application to share", Toast.LENGTH_LONG
            ).show()

        }

    }
    /**
     * Prefills the dialog with the current name without its extension, for example "report.pdf"
     * becomes "report"; only the positive button renames.
     */
    private fun renameFile(itemPDFModel: ItemPDFModel){
        val path = itemPDFModel.path
        val file = File(path)
        val oldName = file.name
        val builder = AlertDialog.Builder(activity!!);
        builder.setTitle(getString(R.string.rename_file))
        val view: View = LayoutInflater.from(activity).inflate(R.layout.dialog_rename, null)

        val nameEdit=view.findViewById<EditText>(R.id.newName)
        // Drop the ".pdf" extension
        val baseName = oldName.substring(0,oldName.length-4)
        nameEdit.setText(baseName)

        builder.setView(view);
        builder.setPositiveButton(getString(R.string.yes)) { dialogInterface, i ->
            if(nameEdit.text.toString().length>0){
                // An empty name never reaches setNewName; the user only sees a short message.
                setNewName(itemPDFModel,nameEdit.text.toString(),file)
            }else{
                Toast.makeText(activity, "lenght = 0", Toast.LENGTH_SHORT).show()
            }
        }
        builder.setNegativeButton(getString(R.string.cancel)) { dialogInterface, i ->
            if(nameEdit.text.toString().length>0){
                Toast.makeText(activity,nameEdit.text.toString(), Toast.LENGTH_SHORT).show()
            }else{
                Toast.makeText(activity, "lenght = 0", Toast.LENGTH_SHORT).show()
            }
        }
        builder.create().show()
    }

    /**
     * Renames inside the same folder and appends ".pdf", so "/sdcard/Docs/a.pdf" renamed to "b"
     * becomes "/sdcard/Docs/b.pdf". The model keeps the name without the extension.
     */
    private fun setNewName(itemPDFModel: ItemPDFModel, name: String, file: File) {
        val newName = "$name.pdf"
        try {
            // When renameTo returns false, the model and the list stay unchanged and no message is
            // shown.
            if (file.renameTo(File(file.parent, newName))) {
                itemPDFModel.name = name
                itemPDFModel.path = "${file.parent}/${newName}"
                renameInList(itemPDFModel)
                updateRecyclerView()
            }

        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return layoutInflater.inflate(R.layout.fragment_all_files, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        start = System.currentTimeMillis()
        requireView().findViewById<RecyclerView>(R.id.recycler_allfiles).setHasFixedSize(true)
        GetFile().execute()
    }

    /**
     * Initial scan. It runs off the main thread and writes mListItem directly, so the view is only
     * touched in onPostExecute.
     */
    inner class GetFile : AsyncTask<Void, Void, Void>() {

        override fun doInBackground(vararg params: Void?): Void? {
            val fileStorage = FileStorage();
            gridLayout = MainActivity.grid_mode

            val root = File(Environment.getExternalStorageDirectory().toString())

            // Below Android Q the scan goes through FileStorage.allPdfs with the activity; from Q
            // on it calls FileStorage.getList on the external storage root.
            mListItem = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                fileStorage.allPdfs(activity!!)
            } else {
                fileStorage.getList(root)
            }


            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            // The screen may have been left while the scan ran
            if (view == null) return
            if (!MainActivity.grid_mode) {
                // Insert an empty item at position 2 in list mode
                if (mListItem.size > 2 && mListItem[2] != null) mListItem.add(2, ItemPDFModel())
                postExcute()
            } else postExcute()


        }

    }

    /**
     * Rescan on resume. A change in count is the only thing that triggers a refresh and the "new
     * data" toast, so a result with the same number of items keeps the current list.
     */
    inner class CheckFile : AsyncTask<Void, Void, ArrayList<ItemPDFModel>>() {

        override fun doInBackground(vararg params: Void?): ArrayList<ItemPDFModel> {
            var list=ArrayList<ItemPDFModel>();
            val fileStorage = FileStorage();

            val root = File(Environment.getExternalStorageDirectory().toString())
            try {
                list =  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    fileStorage.allPdfs(activity!!)
                } else {
                    fileStorage.getList(root)

                }
            }catch (e: KotlinNullPointerException){
                e.printStackTrace()
            }

            return list
        }

        override fun onPostExecute(result: ArrayList<ItemPDFModel>?) {
            super.onPostExecute(result)
            if (view == null) return

            if (!MainActivity.grid_mode) {
                // Adds the same placeholder as GetFile before comparing, so both sizes include it.
                // With 5 files plus placeholder (6) and a rescan of 6 files (7 after insert), the
                // sizes differ and the list is replaced.
                if (result!!.size > 2 && result[2].name != null) result.add(2, ItemPDFModel())
                if (result.size != mListItem.size) {
                    mListItem= result
                    updateRecyclerView()
                    Toast.makeText(activity, getString(R.string.new_data), Toast.LENGTH_SHORT).show()
                }
            } else {
                if (result!!.size != mListItem.size) {
                    mListItem=result
                    updateRecyclerView()
                    Toast.makeText(activity,getString(R.string.new_data), Toast.LENGTH_SHORT).show()
                }
            }


        }

    }

    /**
     * Hides the loading label, then builds the list view.
     */
    fun postExcute() {
        if (requireView().findViewById<TextView>(R.id.tv_loaddata).visibility == View.VISIBLE) requireView().findViewById<TextView>(
            R.id.tv_loaddata
        ).visibility = View.INVISIBLE
        updateRecyclerView()
    }

    /**
     * Reads grid mode and color from MainActivity each time, so a layout broadcast picks up
     * changed settings. It builds a new adapter on every call instead of updating the old one.
     */
    fun updateRecyclerView() {
        gridLayout = MainActivity.grid_mode
        mColor=MainActivity.mColor
        Log.d("timerEnd","m  "+mColor)
        // The fragment is passed for two listener parameters, since it implements both
        // ItemMenuClickListener and NetworkUtil.Consumer.
        allFilesAdapter = AllFilesAdapter(
            activity!!,
            mListItem,
            gridLayout,
            mColor,
            this,this
        )

        if (!gridLayout) {
            val linearLayoutManager = LinearLayoutManager(activity)
            linearLayoutManager.orientation = RecyclerView.VERTICAL
            requireView().findViewById<RecyclerView>(R.id.recycler_allfiles).layoutManager = linearLayoutManager
        } else {

            // Three columns; with the span lookup below, 7 regular files fill rows of 3, 3 and 1,
            // while an item without a path takes a whole row.
            val gridLayoutManager = GridLayoutManager(activity, 3)

            gridLayoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val item: ItemPDFModel = mListItem[position]
                    // Items without a path take the full row
                    if (item.path == null) {
                        return 3
                    }
                    return 1
                }
            })

            requireView().findViewById<RecyclerView>(R.id.recycler_allfiles).layoutManager = gridLayoutManager

        }

        requireView().findViewById<RecyclerView>(R.id.recycler_allfiles).adapter = allFilesAdapter
        Log.w("timerEnd",(System.currentTimeMillis()-start).toString())

    }

    /**
     * Wires the toolbar search view to queryText; its background is white in night mode and the
     * primary color otherwise.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu, menu)
        menuItem = menu.findItem(R.id.action_search)
        searchView = menuItem.actionView as SearchView
        searchView.setOnQueryTextListener(queryText)
        searchView.queryHint = getString(R.string.query_hint)

        if (MainActivity.night_mode) searchView.setBackgroundColor(Color.WHITE) else searchView.setBackgroundColor(
            resources.getColor(
                R.color.colorPrimary
            )
        )
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true)

    }

    /**
     * Registers the layout receiver on the attached context and keeps that context so onDestroy
     * can unregister the same receiver.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        val listFileCompletedIntentFilter = IntentFilter()
        listFileCompletedIntentFilter.addAction(Action.ACTION_FRAG_LAYOUT)
        listFileCompletedIntentFilter.addAction(Action.ACTION_FRAG_LAYOUT)
        mContext.registerReceiver(mOnReceiver, listFileCompletedIntentFilter)

    }

    override fun onDestroy() {
        super.onDestroy()
        mContext.unregisterReceiver(mOnReceiver)
    }

     /**
      * Returns true only when the file no longer exists after delete. Any throwable is caught and
      * gives false.
      */
     fun remove(itemPDFModel: ItemPDFModel): Boolean {
        var result = false
        val file = File(itemPDFModel.path)
        // Succeeds only when the file is gone; if it still exists after delete, the list is left
        // unchanged.
        try {
            file.delete()
            val deleted = !checkFile(itemPDFModel.path)
            if (deleted) {
                deleteInList(itemPDFModel)
                updateRecyclerView()
            }
            // Runs whether or not the file was deleted, on whichever adapter is current at this
            // point.
            allFilesAdapter.notifyDataSetChanged()
            result = deleted
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Finds the item with indexOf, which relies on ItemPDFModel's equality. An item that is not
     * found leaves the list as it is, and true is returned in both cases.
     */
    private fun deleteInList(itemPDFModel: ItemPDFModel): Boolean {

        val index = mListItem.indexOf(itemPDFModel)
        if (index != -1) mListItem.removeAt(index)
        return true
    }

    /**
     * Puts the edited model back at its index. Because setNewName has already changed it in place,
     * this only matters if indexOf finds a different but equal instance.
     */
    private fun renameInList(itemPDFModel: ItemPDFModel): Boolean {
        val index = mListItem.indexOf(itemPDFModel)
        if (index != -1) mListItem[index] = itemPDFModel
        return true
    }
    /**
     * Gives other components this listener so they can attach it to their own search view.
     */
    fun getQueryText(): SearchView.OnQueryTextListener {
        return queryText
    }

    /**
     * Case-insensitive substring match on the name, with a null name treated as empty. Only the
     * adapter's list is filtered; mListItem keeps every item.
     */
    private fun searchItem(newText: String?) {
        try {
            val tmpModelArrayList = ArrayList<ItemPDFModel>()

            for (itemPDFModel in mListItem) {
                // An empty query matches every item, the placeholder included, so clearing the
                // search shows the full list again.
                if ((itemPDFModel.name ?: "").toLowerCase().contains(newText!!.toLowerCase())) tmpModelArrayList.add(itemPDFModel)
            }
            allFilesAdapter.updateList(tmpModelArrayList)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        // Skips the rescan when BaseActivity.isRecreate is set.
        if (!BaseActivity.isRecreate) {
            CheckFile().execute()
        }
    }
}
