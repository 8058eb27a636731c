/*
 * Abstract base that tracks session users as reactive state: the connectable users, the followers,
 * this client's own user (me), the followed lead and whether the session is enabled. Subclasses
 * bind this state to a model and implement the follow, jump and lookup operations. registerUser
 * ties a user's entry to a lifetime. createUserActions turns the current state into menu actions.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList

abstract class UserManager(val project: Project) {
  val serviceLifetime = Lifetime()
  val connectableUsers = ViewableList<ConnectableUser>()
  val followersList = ViewableList<RdUserModel>()
  val me = Property<RdUserModel?>(null)
  val leadProperty = Property<RdUserModel?>(null)
  val lead get() = leadProperty
  var recentLead = Property<RdUserModel?>(null)
  val sessionEnabledProperty = Property(false)

  abstract val cwmActionsAllowed: Boolean

  abstract fun jumpTo(user: RdUserModel)
  abstract fun startFollowing(user: RdUserModel)
  abstract fun stopFollowing()
  abstract fun requestFollowing(user: RdUserModel, force: Boolean)
  abstract fun requestStopFollowing(user: RdUserModel)
  abstract fun getUserById(id: RdUserId): RdUserModel?
  abstract fun getUserProperties(user: RdUserModel): RdUserProperties?

  fun registerUser(lifetime: Lifetime, user: RdUserModel) {
    connectableUsers.addUnique(lifetime, ConnectableUser(user))
    // Only the user whose clientIdValue equals the current ClientId becomes me; every other user
    // only joins the list.
    if (user.userId.clientIdValue != ClientId.current.value) return
    me.value = user
    // When that user's lifetime ends, me goes back to null.
    lifetime.onTermination { me.value = null }
  }

  open fun createUserActions(user: RdUserModel): List<AnAction> {
    if (!cwmActionsAllowed || user.userId == me.value?.userId) return emptyList()
    // With Ann as lead, Ann's actions are Stop Following and Jump to User, and any other user's
    // actions are Follow and Jump to User.
    val follow = if (user.userId == lead.value?.userId) action("Stop Following") { stopFollowing() }
    else action("Follow") { startFollowing(user) }
    return listOf(follow, action("Jump to User") { jumpTo(user) })
  }
}

internal fun action(text: String, perform: () -> Unit): AnAction =
  object : AnAction(text) { override fun actionPerformed(e: AnActionEvent) = perform() }

class ConnectableUser(val user: RdUserModel) {
  val connected = Property(false)
}

val RdUserModel.isHost: Boolean get() = userId.clientIdValue == "Host"
