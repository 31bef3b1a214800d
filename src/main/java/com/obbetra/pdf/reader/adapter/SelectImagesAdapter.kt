package com.obbetra.pdf.reader.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obbetra.pdf.reader.R

/**
 * A grid of images. A tap picks an image or drops it from the pick (its number shows the order);
 * a long press picks it too and hands the whole pick, in order, to the context's
 * [OnImageSelectedListener].
 */
class SelectImagesAdapter(var mContext: Context, var mList: ArrayList<Uri>) :
    RecyclerView.Adapter<SelectImagesAdapter.ImageViewHolder>() {

    interface OnImageSelectedListener {
        fun onMultiSelectedPDF(arrayList: ArrayList<String>)
    }

    /**
     * Picked paths in pick order; a cell shows its index plus one.
     */
    val selected = ArrayList<String>()
    /**
     * Null when the context does not implement the listener; then taps do nothing.
     */
    private val listener = mContext as? OnImageSelectedListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ImageViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_select_image, parent, false))

    override fun getItemCount(): Int = mList.size

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        // A Uri without a path throws here. The path is decoded as a local file.
        val path = mList[position].path!!
        // A sample size of 4 cuts each side to a quarter: 4000 x 3000 decodes to 1000 x 750, one
        // sixteenth of the pixels.
        holder.image.setImageBitmap(BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = 4 }))
        // indexOf gives -1 when not picked; the text then reads "0" but is hidden.
        val order = selected.indexOf(path)
        holder.order.visibility = if (order >= 0) View.VISIBLE else View.GONE
        holder.order.text = (order + 1).toString()
        // Without a listener no click handlers are set.
        if (listener == null) return
        holder.itemView.setOnClickListener {
            // Every cell is refreshed because unpicking one image renumbers all later picks.
            if (!selected.remove(path)) selected.add(path)
            notifyDataSetChanged()
        }
        holder.itemView.setOnLongClickListener {
            // A long press never unpicks. The listener gets a copy, so later taps do not change
            // it.
            if (!selected.contains(path)) selected.add(path)
            notifyDataSetChanged()
            listener.onMultiSelectedPDF(ArrayList(selected))
            true
        }
    }

    inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.iv_image)
        val order: TextView = itemView.findViewById(R.id.tv_order)
    }
}
