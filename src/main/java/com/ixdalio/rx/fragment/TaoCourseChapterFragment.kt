/*
 * Shows a course's chapters and sections in a RecyclerView. The course arrives as Gson JSON in the
 * arguments and is parsed once, on first use, into an object that the adapter and
 * updateStudyStatus share. Section taps go to the host activity when it implements
 * OnListFragmentInteractionListener. The host calls updateCurrentItem and updateStudyStatus to
 * change the highlight and a section's status.
 */
package com.ixdalio.rx.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixdalio.rx.adapter.TaoCourseChapterAdapter
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.course.CourseInfoModel

/** 目录: the chapters and sections; a tapped section goes to the host activity's listener. */
class TaoCourseChapterFragment : Fragment() {

    private val course by lazy {
        // Parsed on first access; this needs the arguments, so it must not run before newInstance
        // has set them.
        Network.gson.fromJson(requireArguments().getString(ARG_COURSE), CourseInfoModel.CourseModel::class.java)
    }

    // Built on first use, which may come before the page is shown, so the host is looked up at tap time.
    private val adapter by lazy {
        TaoCourseChapterAdapter(course, object : OnListFragmentInteractionListener {
            override fun onListFragmentInteraction(chapter: CourseInfoModel.ChapterModel, section: CourseInfoModel.SectionModel) {
                (activity as? OnListFragmentInteractionListener)?.onListFragmentInteraction(chapter, section)
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(inflater.context)
            adapter = this@TaoCourseChapterFragment.adapter
        }
    }

    /** Highlights the playing section. */
    fun updateCurrentItem(chapterId: String, sectionId: String) {
        // Touching the adapter also forces the course to be parsed.
        adapter.updateCurrentItem(chapterId, sectionId)
    }

    fun updateStudyStatus(chapterId: String, sectionId: String, status: String) {
        // The status is written into the object the adapter reads. Unknown ids change nothing, but
        // the list is still redrawn.
        course.chapters?.firstOrNull { it.id == chapterId }?.sections?.firstOrNull { it.id == sectionId }?.studyStatus = status
        adapter.notifyDataSetChanged()
    }

    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(chapter: CourseInfoModel.ChapterModel, section: CourseInfoModel.SectionModel)
    }

    companion object {
        private const val ARG_COURSE = "course"

        fun newInstance(course: CourseInfoModel.CourseModel) = TaoCourseChapterFragment().apply {
            // Stored as a JSON string so the course survives re-creation; the fragment parses its
            // own copy, so later changes to the caller's object do not reach it.
            arguments = Bundle().apply { putString(ARG_COURSE, Network.gson.toJson(course)) }
        }
    }
}
