package com.ixdalio.rx.activity

import com.ixdalio.rx.network.user.UserModel

/** Row types of UserTitleListAdapter; value is the RecyclerView view type. */
enum class TitleItemLayoutType(val value: Int) {
    TopImage(0),
    Title(1),
    UserItem(2)
}

/** One row of the title list: the header image, a heading or a title the user can check. */
class TitleListModel(
    val layoutType: TitleItemLayoutType,
    val itemModel: UserModel.TitleModel,
    var checked: Boolean = false
)
