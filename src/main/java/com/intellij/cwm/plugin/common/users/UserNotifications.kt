/*
 * Posts following notices in the Users group: a follow request from another user, or a follow
 * moved between two users.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.notification.Notification
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel

object UserNotifications {
  fun askForFollowOtherUser(project: Project, user: RdUserModel, force: Boolean, follow: () -> Unit) {
    // A forced request follows at once; otherwise follow runs only if the notice's Follow action
    // is performed.
    if (force) return follow()
    Notification("Users", "${user.name} asks you to follow them")
      .addAction(action("Follow", follow))
      .notify(project)
  }

  fun showFollowingRetargetNotification(project: Project, fromUser: RdUserModel, toUser: RdUserModel) {
    Notification("Users", "Following moved from ${fromUser.name} to ${toUser.name}").notify(project)
  }
}
