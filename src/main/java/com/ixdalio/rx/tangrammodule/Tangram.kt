/*
 * Renders the home document as a flat list in a RecyclerView. load parses the JSON into the
 * private Home and Card classes and flattens them into one rows list, where a String is a card
 * title and a BusinessModel is an item. It then refreshes the inner Adapter, which picks each
 * row's view type from its class. Item taps reach the listener set by setOnItemClickListener, and
 * onDestroy detaches the adapter.
 */
package com.ixdalio.rx.tangrammodule

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.ixdalio.rx.tangrammodule.model.BusinessModel
import com.longsichao.app.rx.base.image.BaseImage

/**
 * Receives the model of the tapped item row.
 */
interface ClickListener {
    fun onClick(businessModel: BusinessModel)
}

/** The home format has no asynchronously loaded cards, so Tangram calls nothing on it. */
interface AsyncLoadListener

/** The home format is one page, so Tangram calls nothing on it. */
interface LoadMoreListener

/**
 * Renders the home document {"cards":[{"title":…,"items":[BusinessModel…]}]} in a RecyclerView:
 * a title row per card, then one row (image, title) per item. Anything unreadable shows nothing.
 */
class Tangram(private val recyclerView: RecyclerView) {
    /**
     * Gson targets for one card and the whole document; a field missing from the JSON stays null,
     * and list entries may be null, which load filters out.
     */
    private class Card(val title: String? = null, val items: List<BusinessModel?>? = null)
    private class Home(val cards: List<Card?>? = null)

    /**
     * Display rows in order, a String for a card title and a BusinessModel for an item. The
     * adapter reads this list directly, so any change must be followed by a notify call.
     */
    private val rows = mutableListOf<Any>()
    private var clickListener: ClickListener? = null
    private var asyncLoadListener: AsyncLoadListener? = null
    private var loadMoreListener: LoadMoreListener? = null
    private var refreshListener: AsyncLoadListener? = null
    private var tabSwitchListener: AsyncLoadListener? = null
    private val adapter = Adapter()

    /**
     * A layout manager set by the caller beforehand is kept; a vertical linear one is added only
     * when there is none.
     */
    init {
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        }
        recyclerView.adapter = adapter
    }

    fun setAsyncLoad(listener: AsyncLoadListener) {
        asyncLoadListener = listener
    }

    fun setLoadMore(listener: LoadMoreListener) {
        loadMoreListener = listener
    }

    fun setRefresh(listener: AsyncLoadListener) {
        refreshListener = listener
    }

    fun setTabSwitchListener(listener: AsyncLoadListener) {
        tabSwitchListener = listener
    }

    fun setOnItemClickListener(listener: ClickListener) {
        clickListener = listener
    }

    /**
     * Replaces the whole list. A null json, or one Gson rejects with a JsonParseException, ends
     * with an empty list.
     */
    fun load(json: String?) {
        val home = try {
            Gson().fromJson(json ?: "", Home::class.java)
        } catch (e: JsonParseException) {
            null
        }
        // Clearing comes after parsing, so an unreadable document also removes what was shown
        // before.
        rows.clear()
        // Null cards and null items are skipped, and a blank title adds no title row. E.g. cards
        // [{"title":"A","items":[x,null,y]},{"items":[z]}] give rows A, x, y, z.
        home?.cards?.filterNotNull()?.forEach { card ->
            if (!card.title.isNullOrBlank()) rows.add(card.title)
            card.items?.let { rows.addAll(it.filterNotNull()) }
        }
        // The list is rebuilt from scratch, so the whole data set is reported as changed.
        adapter.notifyDataSetChanged()
    }

    // Rendering keeps no running work, so only onDestroy has something to release.
    fun onResume() {}

    fun onStart() {}

    fun onPause() {}

    fun onStop() {}

    /**
     * Detaching the adapter lets the RecyclerView release its item views; rows and listeners stay
     * held by this object.
     */
    fun onDestroy() {
        recyclerView.adapter = null
    }

    /**
     * View type 0 is a card-title TextView, and type 1 is an item row of image and title, both
     * built in code.
     */
    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = rows.size

        override fun getItemViewType(position: Int) = if (rows[position] is String) 0 else 1

        /**
         * Sizes are given in dp and multiplied by the display density. E.g. at density 2.0, 16 dp
         * of padding is 32 px and the image is 192 by 108 px.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val context = parent.context
            val dp = context.resources.displayMetrics.density
            val view = if (viewType == 0) {
                TextView(context).apply {
                    textSize = 16f
                    setTypeface(typeface, Typeface.BOLD)
                    setPadding((16 * dp).toInt(), (16 * dp).toInt(), (16 * dp).toInt(), (4 * dp).toInt())
                }
            } else {
                LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding((16 * dp).toInt(), (8 * dp).toInt(), (16 * dp).toInt(), (8 * dp).toInt())
                    // Child 0 is the image and child 1 the title, and onBindViewHolder finds them
                    // by these positions, so the order must stay. The title takes the remaining
                    // width through width 0 and weight 1.
                    addView(ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP },
                        LinearLayout.LayoutParams((96 * dp).toInt(), (54 * dp).toInt()))
                    addView(TextView(context).apply { setPadding((12 * dp).toInt(), 0, 0, 0) },
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                }
            }
            // Each row spans the list's width and wraps its content's height.
            view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = rows[position]
            // Anything that is not a BusinessModel is a title String, matching getItemViewType, so
            // the view here is the TextView made for type 0.
            if (row !is BusinessModel) {
                (holder.itemView as TextView).text = row as String
                return
            }
            val layout = holder.itemView as LinearLayout
            val image = layout.getChildAt(0) as ImageView
            // Holders are reused, so the previous image is cleared first. A row without an image
            // URL hides the image and leaves the width to the title.
            image.setImageDrawable(null)
            if (row.imageUrl.isNullOrBlank()) {
                image.visibility = View.GONE
            } else {
                image.visibility = View.VISIBLE
                BaseImage.showImage(row.imageUrl, image)
            }
            (layout.getChildAt(1) as TextView).text = row.title
            // The listener is read at tap time, so one set after load still gets taps; with none
            // set, taps are ignored.
            layout.setOnClickListener { clickListener?.onClick(row) }
        }
    }
}
