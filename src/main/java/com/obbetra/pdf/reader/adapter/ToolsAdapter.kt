package com.obbetra.pdf.reader.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obbetra.pdf.reader.R
import com.obbetra.pdf.reader.interfaces.ItemToolClickListener
import com.obbetra.pdf.reader.model.ToolsModel
import com.obbetra.pdf.reader.ulti.ImageLink

/** One cell per tool: its icon and name; a tap hands the tool to the listener. */
class ToolsAdapter(
    var mContext: Context,
    var mList: ArrayList<ToolsModel>,
    var itemToolClickListener: ItemToolClickListener
) : RecyclerView.Adapter<ToolsAdapter.ToolViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ToolViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_tool, parent, false))

    override fun getItemCount(): Int = mList.size

    override fun onBindViewHolder(holder: ToolViewHolder, position: Int) {
        val tool = mList[position]
        // tool.image goes through ImageLink, and the result is used as a drawable resource id.
        holder.icon.setImageResource(ImageLink.getImageLinkTools(tool.image))
        holder.name.text = tool.name
        // The listener gets the model captured at bind time.
        holder.itemView.setOnClickListener { itemToolClickListener.onItemToolClick(tool) }
    }

    inner class ToolViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.iv_tool)
        val name: TextView = itemView.findViewById(R.id.tv_tool)
    }
}
