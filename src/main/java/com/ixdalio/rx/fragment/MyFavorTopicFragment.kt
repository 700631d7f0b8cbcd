/*
 * The favourite posts page, shown by TopicWebFragment from this path.
 */
package com.ixdalio.rx.fragment

/** 收藏的帖子 */
class MyFavorTopicFragment : TopicWebFragment() {
    override val pagePath = "/h5/app/corner/list.html?type=favor"
}
