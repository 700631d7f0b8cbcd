package com.ixdalio.rx.network.user

import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.comment.CommentModel
import com.ixdalio.rx.network.course.CourseEntity
import com.ixdalio.rx.network.send
import java.io.File

/** Group `user`: POST api/user/<function>, form fields named as the parameters. */
object ApiUser {
    /** api/user/signIn (code: extra sign-in code, the app sends ""); data: UserInfoModel */
    fun signIn(code: String, loginName: String, password: String, listener: Network.OnResponseModelListener<UserModel.UserInfoModel>) =
        listener.send("user/signIn", "code" to code, "loginName" to loginName, "password" to password)

    /** api/user/signUp (snsCode from ApiApp.smsCode); data: UserInfoModel of the new user */
    fun signUp(loginName: String, nickName: String, password: String, snsCode: String, listener: Network.OnResponseModelListener<UserModel.UserInfoModel>) =
        listener.send("user/signUp", "loginName" to loginName, "nickName" to nickName, "password" to password, "snsCode" to snsCode)

    /** api/user/updatePassword; data: UserInfoModel */
    fun updatePassword(loginName: String, oldPassword: String, newPassword: String, listener: Network.OnResponseModelListener<UserModel.UserInfoModel>) =
        listener.send("user/updatePassword", "loginName" to loginName, "oldPassword" to oldPassword, "newPassword" to newPassword)

    /** api/user/updateNickName; data: UserInfoModel */
    fun updateNickName(loginName: String?, nickName: String, listener: Network.OnResponseModelListener<UserModel.UserInfoModel>) =
        listener.send("user/updateNickName", "loginName" to loginName, "nickName" to nickName)

    /** api/user/updateSignature; data: UserInfoModel */
    fun updateSignature(loginName: String, signature: String, listener: Network.OnResponseModelListener<UserModel.UserInfoModel>) =
        listener.send("user/updateSignature", "loginName" to loginName, "signature" to signature)

    /** api/user/updateAvatar, multipart: the image file in part `avatar`, loginName as a part; data: UserInfoModel with the new avatar URL */
    fun updateAvatar(loginName: String, avatarPath: String, listener: Network.OnResponseModelListener<UserModel.UserInfoModel>) =
        listener.send("user/updateAvatar", "loginName" to loginName, file = "avatar" to File(avatarPath))

    /** api/user/updateSex (sex "M" or "F"); data: UserInfoModel */
    fun updateSex(loginName: String, sex: String, listener: Network.OnResponseModelListener<UserModel.UserInfoModel>) =
        listener.send("user/updateSex", "loginName" to loginName, "sex" to sex)

    /** api/user/updatePlatform (makes platformId the activePlatform); data: UserInfoModel */
    fun updatePlatform(loginName: String, platformId: String, listener: Network.OnResponseModelListener<UserModel.UserInfoModel>) =
        listener.send("user/updatePlatform", "loginName" to loginName, "platformId" to platformId)

    /** api/user/updateMobile (snsCode from ApiApp.smsCode with type "mobile", sent to the new mobile); data: UserInfoModel */
    fun updateMobile(loginName: String, mobile: String, snsCode: String, listener: Network.OnResponseModelListener<UserModel.UserInfoModel>) =
        listener.send("user/updateMobile", "loginName" to loginName, "mobile" to mobile, "snsCode" to snsCode)

    /** api/user/switchAccount (account: loginName of one of the user's accountList); data: UserInfoModel of that account */
    fun switchAccount(loginName: String, account: String, listener: Network.OnResponseModelListener<UserModel.UserInfoModel>) =
        listener.send("user/switchAccount", "loginName" to loginName, "account" to account)

    /** api/user/titles; data: [TitleModel] (the titles a user can choose) */
    fun titles(loginName: String, listener: Network.OnResponseListListener<UserModel.TitleModel>) =
        listener.send("user/titles", "loginName" to loginName)

    /** api/user/updateTitle (titleId of a TitleModel); data: UserInfoModel with updateTitle true */
    fun updateTitle(loginName: String, titleId: String, listener: Network.OnResponseModelListener<UserModel.UserInfoModel>) =
        listener.send("user/updateTitle", "loginName" to loginName, "titleId" to titleId)

    /**
     * api/user/myCourse; data: [CourseEntity] (the user's courses, 10 a page).
     * The caller counts pages from 1; the field carries the item offset, (pageOffset - 1) * 10.
     */
    fun myCourse(loginName: String, pageOffset: Int, listener: Network.OnResponseListListener<CourseEntity>) =
        listener.send("user/myCourse", "loginName" to loginName, "pageOffset" to (pageOffset - 1) * 10)

    /** api/user/updateCourseTag (categoryIds: the user's course tags, comma-separated category ids); data ignored */
    fun updateCourseTag(loginName: String, categoryIds: String, listener: Network.OnResponseBaseListener) =
        listener.send("user/updateCourseTag", "loginName" to loginName, "categoryIds" to categoryIds)

    /** api/user/favorCourse; data: [CourseEntity] (all the user's favourite courses) */
    fun favorCourse(loginName: String, listener: Network.OnResponseListListener<CourseEntity>) =
        listener.send("user/favorCourse", "loginName" to loginName)

    /** api/user/deleteFavorCourse: removes courseId from the user's favourites; data ignored */
    fun deleteFavorCourse(loginName: String, courseId: String, listener: Network.OnResponseBaseListener) =
        listener.send("user/deleteFavorCourse", "loginName" to loginName, "courseId" to courseId)

    /** api/user/myComment; data: [CommentModel] (all the user's comments, newest first) */
    fun myComment(loginName: String, listener: Network.OnResponseListListener<CommentModel>) =
        listener.send("user/myComment", "loginName" to loginName)

    /** api/user/realNameAuth (user from user_id): checks realName and the 18-character idCard and stores them on the user; data ignored */
    fun realNameAuth(realName: String, idCard: String, listener: Network.OnResponseBaseListener) =
        listener.send("user/realNameAuth", "realName" to realName, "idCard" to idCard)

    /**
     * api/user/face (user from user_id; face = the captured feature string): gather "true" records it (isGatherFace = 1),
     * "false" compares it with the recorded one; courseId/sectionId/packageId/studyId and position (s) name a playing
     * course's checkpoint and are absent at login; data ignored
     */
    fun face(face: String, gather: Boolean, courseId: String?, sectionId: String?, position: Int, packageId: String?, studyId: String?, listener: Network.OnResponseBaseListener) =
        listener.send("user/face", "face" to face, "gather" to gather, "courseId" to courseId, "sectionId" to sectionId,
            "position" to position, "packageId" to packageId, "studyId" to studyId)

    /** api/user/info; data: UserModel {"userInfo": UserInfoModel, "count": {"message": unread}}; status 2 = login no longer valid */
    fun info(loginName: String?, listener: Network.OnResponseModelListener<UserModel>) =
        listener.send("user/info", "loginName" to loginName)
}
