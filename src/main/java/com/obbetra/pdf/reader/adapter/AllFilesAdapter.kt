/*
 * Displays PDF entries in a RecyclerView, either as single rows or as a grid. getItemViewType
 * picks a type from the grid flag and whether the item has a name, and onCreateViewHolder inflates
 * a layout for that type. onBindViewHolder then fills in the name and size and wires up taps. Card
 * taps go to the hosting context, which must implement ItemClickListener, and menu taps go to the
 * listener passed in. updateList swaps the whole backing list and redraws it.
 */
package com.obbetra.pdf.reader.adapter

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.AttrRes
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.obbetra.pdf.reader.R
import com.obbetra.pdf.reader.interfaces.ItemClickListener
import com.obbetra.pdf.reader.interfaces.ItemMenuClickListener
import com.obbetra.pdf.reader.model.ItemPDFModel
import com.obbetra.pdf.reader.ulti.NetworkUtil

/**
 * Passing a context that is not an ItemClickListener makes the cast in the init block throw
 * ClassCastException.
 */
class AllFilesAdapter(
    var mContext: Context,
    var mList: ArrayList<ItemPDFModel>,
    var grid: Boolean,
    var mColor: Int,
    var itemmenuclick: ItemMenuClickListener,
    var consumer: NetworkUtil.Consumer
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var isCheckNetwork = false
    private var adsViewType: Int = 0
    private var isProcess = false
    private var isloadads = false
    /**
     * Starts at the construction time in milliseconds and can be read or overwritten through the
     * getter and setter below.
     */
    private var createdTime = System.currentTimeMillis()

    fun getCreatedTime(): Long {
        return createdTime
    }


    fun setCreatedTime(createdTime: Long) {
        this.createdTime = createdTime
    }

    private val singleViewType = 1

    private val gridViewType = 3

    private var itemclick: ItemClickListener

    init {
        // The hosting context must implement ItemClickListener.
        itemclick = mContext as ItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == singleViewType) {
            val view =
                LayoutInflater.from(mContext).inflate(R.layout.item_single_pdf, parent, false)
            holder = ItemViewHolder(view)
        } else {
            // Every type other than singleViewType lands here, so both gridViewType and the ad
            // type 0 use the grid item layout.
            val view = LayoutInflater.from(mContext).inflate(R.layout.item_grid_pdf, parent, false)
            holder = ItemViewHolder(view)
        }
        return holder
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as ItemViewHolder
        val model = mList[position]
        val name = model.name
        holder.textViewName.text = name
        holder.textViewSize.text = model.size
        // The list is read at tap time, so the tap reports whichever item is at that index in
        // mList when it happens.
        holder.card.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                itemclick.onItemClickListener(mList[position])
            }
        })
        holder.imageViewMenu.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                itemmenuclick.onItemMenuClick(mList[position])
            }
        })
    }
    /**
     * Because resolveRefs is true, theme references are followed, so data holds the final value,
     * which is the color int for a color attribute.
     */
    fun Context.getColorFromAttr(
        @AttrRes attrColor: Int,
        typedValue: TypedValue = TypedValue(),
        resolveRefs: Boolean = true,
    ): Int {
        theme.resolveAttribute(attrColor, typedValue, resolveRefs)
        return typedValue.data
    }
    /**
     * For example, grid false with a non-null name gives 1, grid true with a non-null name gives
     * 3, and a null name gives 0 in either mode.
     */
    override fun getItemViewType(position: Int): Int {
        if (!grid && mList[position].name != null) {
            return singleViewType
        }
        if (grid && mList[position].name != null) {
            return gridViewType
        }
        // Items without a name fall back to the ad view type.
        return adsViewType
    }

    /**
     * Keeps the given list itself and redraws every row, because notifyDataSetChanged says nothing
     * about which items changed.
     */
    fun updateList(arrayList: ArrayList<ItemPDFModel>) {
        mList = arrayList
        notifyDataSetChanged()
    }

    /**
     * Sets both flags, then asks only the item at adapter position 2 to rebind.
     */
    fun updateAds() {
        isCheckNetwork = true
        isloadads = true
        notifyItemChanged(2)
    }

    /**
     * Only records the network flag and requests no redraw.
     */
    fun updateNotLoadAds() {
        isCheckNetwork = true
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal
        var textViewName: TextView = itemView.findViewById(R.id.item_name)
        internal var textViewSize: TextView = itemView.findViewById(R.id.item_size)
        internal var imageViewMenu: ImageView = itemView.findViewById(R.id.item_menu)
        internal var imageViewIMG: ImageView = itemView.findViewById(R.id.item_image_pdf)
        internal var card: CardView = itemView.findViewById(R.id.card)
        internal var ct: ConstraintLayout = itemView.findViewById(R.id.ct)
    }
}
