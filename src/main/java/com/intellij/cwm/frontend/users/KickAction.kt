/*
 * Builds a menu action, labelled with the user's name, that fires the session's kickUser signal
 * with that user's id when performed.
 */
package com.intellij.cwm.frontend.users

import com.intellij.cwm.plugin.common.users.action
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.thinclient.unattendedHost.RdUnattendedHostSession

internal fun createKickAction(session: RdUnattendedHostSession, user: RdUserModel) =
  action("Kick ${user.name}") { session.kickUser.fire(user.userId) }
