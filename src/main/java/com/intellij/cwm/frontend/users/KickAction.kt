package com.intellij.cwm.frontend.users

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.thinclient.unattendedHost.RdUnattendedHostSession

internal fun createKickAction(session: RdUnattendedHostSession, user: RdUserModel): AnAction =
  object : AnAction("Kick ${user.name}") {
    override fun actionPerformed(e: AnActionEvent) = session.kickUser.fire(user.userId)
  }
