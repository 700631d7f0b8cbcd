/*
 * Confirmation dialog that shows its "title" argument as the message. 确定 passes the dialog and
 * that text to the host activity when it implements OnFragmentInteractionListener; 取消 only closes
 * the dialog. Create it through newInstance so the argument is set.
 */
package com.ixdalio.rx.fragment

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/** Asks the title as a question; 确定 hands it back to the host activity's listener. */
class MyDialogFragment : DialogFragment() {

    interface OnFragmentInteractionListener {
        fun onDialogPositiveClick(dialogFragment: MyDialogFragment, title: String)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requireArguments throws when the fragment was built without arguments; a missing key
        // gives an empty message.
        val title = requireArguments().getString(ARG_TITLE, "")
        return AlertDialog.Builder(requireContext())
            .setMessage(title)
            .setPositiveButton("确定") { _, _ ->
                (activity as? OnFragmentInteractionListener)?.onDialogPositiveClick(this, title)
            }
            .setNegativeButton("取消", null)
            .create()
    }

    companion object {
        private const val ARG_TITLE = "title"

        fun newInstance(title: String): MyDialogFragment {
            return MyDialogFragment().apply {
                // The arguments bundle is restored when the fragment is re-created, so the title
                // outlives a configuration change.
                arguments = Bundle().apply { putString(ARG_TITLE, title) }
            }
        }
    }
}
