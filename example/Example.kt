// The example: does the IDE platform's and the session host's part.
import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.frontend.users.ThinClientUserManager
import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.unattendedHost.RdUnattendedHostSession
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost
import com.jetbrains.thinclient.unattendedHost.UnattendedHostControlSession

/**
 * Runs one guest session through: users join, Ann follows this client, Host's follow request is
 * accepted from its notification, and Ann is kicked through the unattended host session; show
 * prints the manager's view after each step.
 */
fun main() {
  // Set before binding, since the manager picks me by this id, so Guest becomes me.
  ClientId.current = ClientId("Guest")
  val project = Project()
  val model = UserModel()
  val manager = ThinClientUserManager(project)
  manager.bindWithModel(model)
  fun show(step: String) = println(
    "$step: users ${manager.connectableUsers.map { it.user.name }}, me ${manager.me.value?.name}, " +
    "followers ${manager.followersList.map { it.name }}, lead ${manager.lead.value?.name}"
  )

  val host = RdUserModel(RdUserId("Host"), "Host", 0)
  val ann = RdUserModel(RdUserId("Ann"), "<Ann>", 2)
  for (user in listOf(host, RdUserModel(RdUserId("Guest"), "Guest", 1), ann)) model.users[user.userId] = user
  show("Users joined")
  model.followers.add(ann.userId)
  show("Ann follows me")

  model.followingRequest.fire(RdUserFollowingRequest(host.userId, false))
  // The unforced request only posts a notification; performing its single Follow action makes Host
  // the lead.
  Notification.shown.last().actions.single().actionPerformed(AnActionEvent(project))
  show("Follow request accepted")

  val control = UnattendedHostControlSession()
  control.model.session.value = RdUnattendedHostSession().apply {
    // Plays the host's part: a kick drops the id from followers and then from users, so the last
    // show no longer lists Ann.
    kickUser.advise(Lifetime()) { model.followers.remove(it); model.users.remove(it) }
  }
  ThinClientUnattendedHostControlHost.getInstance().session.value = control
  val actions = manager.createUserActions(manager.connectableUsers.last().user)
  // The separator has no text, so it prints as -.
  println("Actions for Ann: ${actions.map { it.text ?: "-" }}")
  actions.last().actionPerformed(AnActionEvent(project))
  show("Ann kicked")
}
