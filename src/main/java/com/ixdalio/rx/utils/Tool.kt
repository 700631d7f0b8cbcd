package com.ixdalio.rx.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object Tool {
    private val legalName = Regex("^[A-Za-z0-9_\\u4e00-\\u9fa5]+$")
    private val mobile = Regex("^1\\d{10}$")

    /**
     * true 表示含有非法字符: login names and nicknames may hold only letters, digits, Chinese
     * characters and the underscore.
     */
    fun isStringlegal(s: String): Boolean = !legalName.matches(s)

    /** 11 digits starting with 1, e.g. "13812345678" */
    fun isMobileNumber(s: String): Boolean = mobile.matches(s)

    fun showSoftInput(activity: Activity, view: View) {
        view.requestFocus()
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /** The text to show for a possibly missing value: null becomes "". */
    fun getStringButNum(s: String?): String = s ?: ""

    /** "M" -> "男", "F" -> "女", anything else -> "" */
    fun getUserGender(sex: String?): String = when (sex) {
        "M" -> "男"
        "F" -> "女"
        else -> ""
    }

    /** Gender code of a label: "男" -> GENDER_MALE, "女" -> GENDER_FEMALE, else GENDER_NONE. */
    fun getUserGenderRes(label: String): Int = when (label) {
        "男" -> GENDER_MALE
        "女" -> GENDER_FEMALE
        else -> GENDER_NONE
    }

    const val GENDER_NONE = 0
    const val GENDER_MALE = 1
    const val GENDER_FEMALE = 2

    fun isTwoStringEqual(a: String, b: String): Boolean = a == b
}
