/*
 * Lists a course's chapters as collapsible section headers, with their lessons as items, and
 * highlights the lesson set by updateCurrentItem. mBooleanMap holds the indexes of collapsed
 * chapters. getItemCountForSection returns zero for those chapters, and a tap on a header toggles
 * its entry and redraws the whole list. Every section reports no footer. A tap on a lesson sends
 * its chapter and lesson to the listener.
 */
package com.ixdalio.rx.adapter

import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.ixdalio.qx.R
import com.ixdalio.rx.fragment.TaoCourseChapterFragment
import com.ixdalio.rx.network.course.CourseInfoModel
import com.ixdalio.rx.utils.TimeUtils
import com.truizlop.sectionedrecyclerview.SectionedRecyclerViewAdapter

class TaoCourseChapterAdapter(
    val course: CourseInfoModel.CourseModel,
    val listener: TaoCourseChapterFragment.OnListFragmentInteractionListener?
) : SectionedRecyclerViewAdapter<TaoCourseChapterAdapter.ChapterViewHolder, TaoCourseChapterAdapter.SectionViewHolder, TaoCourseChapterAdapter.FooterViewHolder>() {

    /**
     * Null chapters become an empty list, which gives zero sections.
     */
    private val values: List<CourseInfoModel.ChapterModel> = course.chapters ?: ArrayList()
    /**
     * An index mapped to true means collapsed. A missing key reads as false, which means expanded.
     */
    private val mBooleanMap = SparseBooleanArray()
    private var currentChapterId: String = ""
    private var currentSectionId: String = ""

    override fun getSectionCount(): Int {
        return values.size
    }

    override fun onCreateSectionHeaderViewHolder(parent: ViewGroup, viewType: Int): ChapterViewHolder {
        return ChapterViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.fragment_course_chapter_item, parent, false)
        )
    }

    /**
     * hasFooterInSection returns false for every section, so no footer holder is built.
     */
    override fun onCreateSectionFooterViewHolder(parent: ViewGroup, viewType: Int): FooterViewHolder? {
        return null
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): SectionViewHolder {
        return SectionViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.fragment_course_section_item, parent, false)
        )
    }

    override fun getItemCountForSection(section: Int): Int {
        return if (mBooleanMap.get(section)) {
            0
        } else {
            values[section].sections.size
        }
    }

    override fun onBindItemViewHolder(holder: SectionViewHolder, section_index: Int, position: Int) {
        val holderView = holder.itemView
        val item = values[section_index]
        val section = item.sections[position]
        // Both ids must match, so a lesson is highlighted only inside the current chapter.
        if (item.id == currentChapterId && section.id == currentSectionId) {
            holderView.findViewById<TextView>(R.id.section_title_tv)
                .setTextColor(ContextCompat.getColor(holderView.context, R.color.colorPrimary))
        } else {
            holderView.findViewById<TextView>(R.id.section_title_tv)
                .setTextColor(ContextCompat.getColor(holderView.context, R.color.color_666666))
        }
        holderView.findViewById<TextView>(R.id.section_title_tv).text = section.name
        // Duration is in seconds and is scaled to milliseconds for TimeUtils; for example, 90
        // becomes 90,000. A null studyStatus shows as "-".
        val str = StringBuilder().append("时长：").append(TimeUtils.getShortTimeStr(section.duration.toLong() * 1000))
            .append("    ")
            .append(section.studyStatus ?: "-").toString()

        holderView.findViewById<TextView>(R.id.section_duration_tv).text = str
        // The free-play label needs both a course that shows purchase and a lesson marked free
        // play.
        holderView.findViewById<TextView>(R.id.section_free_play_tv).visibility =
            if (course.isShowBuy && section.isFreePlay) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener {
            listener?.onListFragmentInteraction(item, section)
        }
    }

    override fun onBindSectionHeaderViewHolder(holder: ChapterViewHolder, section: Int) {
        val holderView = holder.itemView
        // The course total line appears only above the first chapter.
        holderView.findViewById<TextView>(R.id.title).visibility = if (section == 0) View.VISIBLE else View.GONE
        // The type is compared ignoring case. Any other type leaves the line blank.
        holderView.findViewById<TextView>(R.id.title).text = if ("m_c_c".equals(course.type, ignoreCase = true)) {
            "更新至" + course.res_count + "节"
        } else if ("m_e_c".equals(course.type, ignoreCase = true)) {
            "共" + course.res_count + "节(全)"
        } else {
            ""
        }


        val chapter = values[section]
        holderView.findViewById<TextView>(R.id.title_tv).text = chapter.name
        // status is captured at bind time. Each tap ends in notifyDataSetChanged, which rebinds
        // the header, so the next tap sees the new state.
        val status = mBooleanMap.get(section)
        holderView.findViewById<ImageView>(R.id.right_iv)
            .setImageResource(if (status) R.drawable.btn_arrowdown_g else R.drawable.btn_arrowup_g)
        holderView.setOnClickListener {
            // A tap on a collapsed chapter deletes its entry and expands it. A tap on an expanded
            // chapter stores true and collapses it.
            if (status) {
                mBooleanMap.delete(section)
            } else {
                mBooleanMap.put(section, !status)
            }
            // The arrow is flipped at once: collapsed shows the down arrow. This matches what the
            // rebind will draw.
            holderView.findViewById<ImageView>(R.id.right_iv)
                .setImageResource(if (status) R.drawable.btn_arrowup_g else R.drawable.btn_arrowdown_g)
            // A full refresh is needed because the item count of this section changes.
            notifyDataSetChanged()
        }
    }

    override fun onBindSectionFooterViewHolder(holder: FooterViewHolder, section: Int) {
    }

    override fun hasFooterInSection(section: Int): Boolean {
        return false
    }

    /**
     * The full redraw recolors both the previously highlighted lesson and the new one.
     */
    fun updateCurrentItem(chapterId: String, sectionId: String) {
        this.currentChapterId = chapterId
        this.currentSectionId = sectionId
        notifyDataSetChanged()
    }


    inner class ChapterViewHolder(view: View) : RecyclerView.ViewHolder(view)

    inner class SectionViewHolder(view: View) : RecyclerView.ViewHolder(view)

    inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view)

}
