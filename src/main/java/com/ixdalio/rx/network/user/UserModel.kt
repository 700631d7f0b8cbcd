package com.ixdalio.rx.network.user

/** `data` of ApiUser.info: the user and the counts shown on the Mine page. */
class UserModel {
    var userInfo: UserInfoModel? = null
    var count: CountModel? = null

    /** The signed-in user, as the user endpoints return it (UserManager stores it as JSON). */
    class UserInfoModel {
        var id: String? = null
        var loginName: String? = null
        var nickName: String? = null
        var avatar: String? = null
        var signature: String? = null
        var mobile: String? = null
        /** "M" or "F" */
        var sex: String? = null
        var isInternal: Boolean = false
        /** 0 = no face gathered yet (real-name auth first), 1 = gathered */
        var isGatherFace: Int = 0
        var realName: String = ""
        var idCard: String = ""
        /** whether the user has already chosen a title (UserTitleActivity) */
        private var updateTitle: Boolean = false
        var accountList: List<AccountModel>? = null
        var platformIds: List<PlatformIdsModel>? = null
        var activePlatform: String? = null

        fun isUpdateTitle(): Boolean = updateTitle
    }

    class PlatformIdsModel {
        var platformId: String? = null
        var platformName: String? = null
    }

    /** One of the user's other accounts (SwitchAccountActivity) */
    class AccountModel {
        var loginName: String? = null
        var nickName: String? = null
    }

    /** A title the user can choose (UserTitleActivity) */
    class TitleModel(var id: String? = null, var name: String? = null)

    class CountModel {
        /** unread messages */
        var message: Int = 0
    }
}
