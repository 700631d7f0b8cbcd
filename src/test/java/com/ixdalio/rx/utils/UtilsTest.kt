/*
 * Checks the Tool string helpers and UserManager's stored sign-in state. The first test pins the
 * inverted sense of isStringlegal, the 11-digit mobile check and the chain from sex code to label
 * to picker code. The second follows UserManager from signed out, through signIn, and back through
 * clearUser, expecting each false isLogin to start LoginActivity.
 */
package com.ixdalio.rx.utils

import com.ixdalio.rx.AppTest
import com.ixdalio.rx.activity.LoginActivity
import com.ixdalio.rx.network.user.UserModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UtilsTest : AppTest() {
    @Test
    fun toolChecksAsTheCallersReadThem() {
        // isStringlegal: true = the name is rejected
        for (ok in listOf("13800000000", "staff01", "学员_小王")) assertFalse(ok, Tool.isStringlegal(ok))
        for (bad in listOf("bob smith", "a'b", "王@", "")) assertTrue(bad, Tool.isStringlegal(bad))
        assertTrue(Tool.isMobileNumber("13800000000"))
        // These fail on ten digits, on twelve digits, on a leading 2 and on a letter.
        for (bad in listOf("1380000000", "138000000001", "23800000000", "1380000000a")) assertFalse(bad, Tool.isMobileNumber(bad))
        // A null input gives an empty string rather than null.
        assertEquals("", Tool.getStringButNum(null))
        assertEquals("学员小王", Tool.getStringButNum("学员小王"))
        // the stored sex code -> label (UserInfoSettingActivity) -> picker code (SelectGenderView)
        assertEquals(listOf("男", "女", ""), listOf("M", "F", null).map { Tool.getUserGender(it) })
        assertEquals(listOf(Tool.GENDER_MALE, Tool.GENDER_FEMALE, Tool.GENDER_NONE), listOf("男", "女", "").map { Tool.getUserGenderRes(it) })
    }

    @Test
    fun userManagerStoresAndClearsTheUserAndIsLoginOpensLogin() {
        assertFalse(UserManager.isLogin(app))
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
        val user = signIn()
        assertEquals("u1", UserManager.getUserId(app))
        assertEquals(user.nickName, UserManager.getUser(app).nickName)
        assertEquals("M", UserManager.getSex(app))
        assertTrue(UserManager.isLogin(app))
        assertNull("no login screen when signed in", nextStarted())
        UserManager.clearUser(app)
        assertEquals("", UserManager.getLoginName(app))
        // After clearUser, getUser still returns an object, only with a null id.
        assertNull(UserManager.getUser(app).id)
        assertFalse(UserManager.isLogin(app))
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
    }
}
