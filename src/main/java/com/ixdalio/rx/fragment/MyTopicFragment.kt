/*
 * The user's own posts page, shown by TopicWebFragment from this path.
 */
package com.ixdalio.rx.fragment

/** 我的帖子 */
class MyTopicFragment : TopicWebFragment() {
    override val pagePath = "/h5/app/corner/list.html?type=mine"
}
