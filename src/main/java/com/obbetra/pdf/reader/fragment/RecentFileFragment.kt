package com.obbetra.pdf.reader.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obbetra.pdf.reader.DAO.UserRoomDatabase
import com.obbetra.pdf.reader.R
import com.obbetra.pdf.reader.activity.MainActivity
import com.obbetra.pdf.reader.adapter.AllFilesAdapter
import com.obbetra.pdf.reader.interfaces.ItemMenuClickListener
import com.obbetra.pdf.reader.model.ItemPDFModel
import com.obbetra.pdf.reader.ulti.FileStorage
import com.obbetra.pdf.reader.ulti.NetworkUtil
import java.io.File

/** The files opened recently that still exist; the item menu forgets one. */
class RecentFileFragment : Fragment(), ItemMenuClickListener, NetworkUtil.Consumer {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_all_files, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recycler = view.findViewById<RecyclerView>(R.id.recycler_allfiles)
        val empty = view.findViewById<TextView>(R.id.tv_loaddata)
        recycler.layoutManager = LinearLayoutManager(activity)
        // Observed with the view's lifecycle, so updates stop when the view is destroyed. Each
        // change rebuilds the list and the adapter.
        UserRoomDatabase.getDatabase(requireContext()).dataDao().selectDataAll().observe(viewLifecycleOwner) { rows ->
            val files = ArrayList<ItemPDFModel>()
            // Rows whose file no longer exists are hidden but stay in the table.
            rows.map { File(it.path) }.filter { it.isFile }.forEach { files.add(FileStorage.toModel(it)) }
            empty.setText(R.string.no_recent)
            // INVISIBLE keeps the text's layout space.
            empty.visibility = if (files.isEmpty()) View.VISIBLE else View.INVISIBLE
            // MainActivity.mColor is read again on every rebuild.
            recycler.adapter = AllFilesAdapter(requireActivity(), files, false, MainActivity.mColor, this, this)
        }
    }

    /**
     * Deletes only the database row, never the file.
     */
    override fun onItemMenuClick(itemPDFModel: ItemPDFModel) {
        val dao = UserRoomDatabase.getDatabase(requireContext()).dataDao()
        // Room refuses queries on the main thread by default. The observer then drops the row from
        // the list.
        Thread { dao.deleteDataById(itemPDFModel.path) }.start()
    }

    override fun accept(internet: Boolean?) {
    }
}
