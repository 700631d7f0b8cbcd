/*
 * Wraps the private "question_bank" preferences store so callers can read the saved subject id.
 */
package com.ixdalio.questionbank.utils

import android.content.Context
import android.content.SharedPreferences

const val SUBJECT_ID = "subjectId"

class PreferenceUtil(context: Context?) {
    private val SHARED_PREFERENCE_NAME = "question_bank"
    private var preferences: SharedPreferences? = null

    init {
        preferences = context?.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE)
    }

    fun getSubjectId(): String {
        // Yields an empty string both when no id is saved and when the context passed in was null.
        return preferences?.getString(SUBJECT_ID, "") ?: ""
    }

}
