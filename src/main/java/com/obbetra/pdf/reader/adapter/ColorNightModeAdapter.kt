/*
 * Shows NightModeModel entries as colored, named cards and marks one with a tick. The selection is
 * held as an index in mColor. Binding compares each row's position with that index. A card click
 * reports the entry to the ItemColorClickListener, moves the selection to that row and redraws all
 * rows.
 */
package com.obbetra.pdf.reader.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.obbetra.pdf.reader.R
import com.obbetra.pdf.reader.interfaces.ItemColorClickListener
import com.obbetra.pdf.reader.model.NightModeModel
import com.obbetra.pdf.reader.ulti.ImageLink

/**
 * mColor holds a list index, not a color; a value outside 0 until mList.size leaves every tick
 * hidden.
 */
class ColorNightModeAdapter(var mContext: Context,
                            var mList: ArrayList<NightModeModel>,
                            var mColor: Int,
                            var itemColorClickListener: ItemColorClickListener)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_color_night_mode, parent, false))
    }

    override fun getItemCount(): Int = mList.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ItemViewHolder
        val itemColor: NightModeModel = mList[position]

        if (mColor == position) {
            holder.imTickColor.visibility = View.VISIBLE
        } else {
            holder.imTickColor.visibility = View.GONE
        }

        // Color.parseColor throws IllegalArgumentException on text it cannot parse, so the mapped
        // value must be a form like #RRGGBB.
        holder.cardColor.setCardBackgroundColor(Color.parseColor(ImageLink.getImageLinkColor(itemColor.color)))
        holder.tvNameColor.text = itemColor.name
        holder.cardColor.setOnClickListener {
            itemColorClickListener.ItemColorClick(itemColor)
            mColor = position
            // A full refresh re-binds the previously ticked row as well: with the selection at 2,
            // a click on 5 sets mColor to 5 and row 2 loses its tick.
            this.notifyDataSetChanged()
        }
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var tvNameColor: TextView = itemView.findViewById(R.id.tv_color)
        internal var cardColor: CardView = itemView.findViewById(R.id.cv_color)
        internal var imTickColor: ImageView = itemView.findViewById(R.id.im_tick_color)
    }
}
