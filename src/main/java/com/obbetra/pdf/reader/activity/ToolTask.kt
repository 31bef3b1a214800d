package com.obbetra.pdf.reader.activity

import android.app.Activity
import android.os.AsyncTask
import android.widget.Toast
import com.obbetra.pdf.reader.R
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import java.io.File

/** Runs a PDF tool's [work] off the main thread, then says where its output went, or that it failed. */
class ToolTask(private val activity: Activity, private val work: () -> File) : AsyncTask<Void, Void, File?>() {
    /**
     * PDFBox must be initialised before work touches it. Any Exception becomes null, which shows
     * the error toast.
     */
    override fun doInBackground(vararg params: Void?): File? = try {
        PDFBoxResourceLoader.init(activity.applicationContext)
        work()
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    override fun onPostExecute(result: File?) {
        // On success, shows the File returned by work; for runOn that is the output folder.
        val message = if (result == null) activity.getString(R.string.error_read_pdf) else activity.getString(R.string.saved_to, result.path)
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }
}
