/*
 * Keeps the signed-in user as one JSON string under a single key in private preferences. setUser
 * writes it and clearUser removes it. Every getter reads and parses the stored JSON again on each
 * call, so it reflects the latest write and keeps no copy. Missing or unparsable JSON reads as no
 * user, which the getters turn into empty strings, false or null. isLogin treats a non-empty login
 * name as signed in; otherwise it opens the login screen.
 */
package com.ixdalio.rx.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.ixdalio.rx.activity.LoginActivity
import com.ixdalio.rx.network.user.UserModel

/** The signed-in user, kept in SharedPreferences as JSON. */
object UserManager {
    private const val PREFS = "rx_user"
    private const val KEY_USER = "user"
    private val gson = Gson()

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Returns null both when nothing is stored and when the stored text fails to parse, so a
     * corrupt entry behaves as if no one is signed in.
     */
    private fun stored(context: Context): UserModel.UserInfoModel? {
        val json = prefs(context).getString(KEY_USER, null) ?: return null
        return try {
            gson.fromJson(json, UserModel.UserInfoModel::class.java)
        } catch (e: JsonParseException) {
            null
        }
    }

    fun setUser(context: Context, user: UserModel.UserInfoModel) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getter called right after already sees the new user.
        prefs(context).edit().putString(KEY_USER, gson.toJson(user)).apply()
    }

    fun clearUser(context: Context) {
        prefs(context).edit().remove(KEY_USER).apply()
    }

    /** The stored user, or an empty one when nobody is signed in. */
    fun getUser(context: Context): UserModel.UserInfoModel = stored(context) ?: UserModel.UserInfoModel()

    fun getLoginName(context: Context): String = stored(context)?.loginName ?: ""

    fun getUserId(context: Context): String = stored(context)?.id ?: ""

    fun getNickName(context: Context): String = stored(context)?.nickName ?: ""

    fun getAvatarUrl(context: Context): String = stored(context)?.avatar ?: ""

    fun getSignature(context: Context): String = stored(context)?.signature ?: ""

    fun getMobile(context: Context): String = stored(context)?.mobile ?: ""

    fun getSex(context: Context): String? = stored(context)?.sex

    fun isInternal(context: Context): Boolean = stored(context)?.isInternal ?: false

    fun getPlatform(context: Context): List<UserModel.PlatformIdsModel>? = stored(context)?.platformIds

    fun getActivePlatform(context: Context): String? = stored(context)?.activePlatform

    fun getRealName(context: Context): String? = stored(context)?.realName

    /** Whether a user is signed in; when not, the login screen is opened. */
    fun isLogin(context: Context): Boolean {
        // Only a non-empty login name counts as signed in; a stored id or nickname alone does not.
        if (getLoginName(context).isNotEmpty()) return true
        val intent = Intent(context, LoginActivity::class.java)
        // A context that is not an activity has no task to start the login screen in, so it needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return false
    }
}
