/*
 * Posts a plain "Following stopped" notice in the Users group, with no actions attached.
 */
package com.intellij.cwm.frontend.notifications

import com.intellij.notification.Notification
import com.intellij.openapi.project.Project

object GuestNotifications {
  fun showFollowingStoppedNotification(project: Project) {
    Notification("Users", "Following stopped").notify(project)
  }
}
