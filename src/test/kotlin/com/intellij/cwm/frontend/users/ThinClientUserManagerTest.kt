/*
 * Checks ThinClientUserManager against a UserModel by driving the model's maps, lists and signals,
 * then reading the manager's state, the notifications it posts and the actions it builds. JUnit
 * gives each test a fresh instance, so init binds a new manager and adds Host, Guest and Ann, with
 * Guest as this client. Notification.shown, the unattended host singleton and the system
 * properties are process-wide.
 */
package com.intellij.cwm.frontend.users

import com.intellij.codeWithMe.ClientId
import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserFollowingRetarget
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.unattendedHost.RdUnattendedHostSession
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost
import com.jetbrains.thinclient.unattendedHost.UnattendedHostControlSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.awt.EventQueue

class ThinClientUserManagerTest {
  private val project = Project()
  private val model = UserModel()
  private val manager = ThinClientUserManager(project)
  private val host = RdUserModel(RdUserId("Host"), "Host", 0)
  private val guest = RdUserModel(RdUserId("Guest"), "Guest", 1)
  /**
   * The name holds characters that RdConstants forbids, angle brackets and a control newline;
   * names() expects it to read plain Ann.
   */
  private val ann = RdUserModel(RdUserId("Ann"), "<Ann>\n", 2)
  private val nobody = RdUserId("Nobody")

  init {
    System.setProperty("log.debug", "true")
    ClientId.current = ClientId("Guest")
    manager.bindWithModel(model)
    // Only Ann gets properties, and they are put in before the users, so they already exist when
    // she is added.
    model.userProperties[ann.userId] = RdUserProperties()
    for (user in listOf(host, guest, ann)) model.users[user.userId] = user
  }

  private fun names() = manager.connectableUsers.map { it.user.name }

  @Test
  fun usersAreRegisteredCleanedAndLeave() {
    assertEquals(listOf("Host", "Guest", "Ann"), names())
    assertEquals(guest, manager.me.value)
    model.userProperties[ann.userId]!!.connected.set(true)
    assertTrue(manager.connectableUsers.last().connected.value)
    model.users.remove(ann.userId)
    model.users.remove(guest.userId)
    assertEquals(listOf("Host"), names())
    // Removing Guest, who is me, ends her registration lifetime and so clears me.
    assertNull(manager.me.value)
    // An empty invokeAndWait returns only after the AWT events queued before it have run, so work
    // posted earlier with invokeLater is done before sessionEnabledProperty is read.
    EventQueue.invokeAndWait {}
    assertTrue(manager.sessionEnabledProperty.value)
  }

  @Test
  fun followersFollowTheModel() {
    model.followers.add(ann.userId)
    assertEquals(listOf(ann), manager.followersList.toList())
    model.followers.remove(ann.userId)
    assertTrue(manager.followersList.none())
    // A follower id with no entry in users is expected to throw.
    assertThrows<IllegalStateException> { model.followers.add(nobody) }
  }

  @Test
  fun followAndStopFollowing() {
    manager.startFollowing(manager.connectableUsers.last().user)
    assertEquals(ann.userId, model.follow.value)
    assertEquals(ann, manager.lead.value)
    manager.stopFollowing()
    assertNull(manager.lead.value)
    // stopFollowing clears lead but keeps the last lead in recentLead.
    assertEquals(ann, manager.recentLead.value)
  }

  @Test
  fun followRequestIsAskedOrForced() {
    model.followingRequest.fire(RdUserFollowingRequest(host.userId, false))
    assertNull(manager.lead.value)
    // An unforced request only posts a notification; performing its single Follow action makes
    // Host the lead.
    Notification.shown.last().actions.single().actionPerformed(AnActionEvent(project))
    assertEquals(host, manager.lead.value)
    // A forced request switches the lead at once, with no notification step.
    model.followingRequest.fire(RdUserFollowingRequest(ann.userId, true))
    assertEquals(ann, manager.lead.value)
    assertThrows<IllegalStateException> { model.followingRequest.fire(RdUserFollowingRequest(nobody, true)) }
  }

  @Test
  fun stopFollowingRequest() {
    // Earlier tests may already have filled shown, so the count is taken here instead of being
    // assumed to be zero.
    val shown = Notification.shown.size
    model.stopFollowingRequest.fire(guest.userId)
    assertEquals(shown, Notification.shown.size)
    manager.startFollowing(host)
    model.stopFollowingRequest.fire(guest.userId)
    assertNull(manager.lead.value)
    assertEquals("Following stopped", Notification.shown.last().content)
    // A stop request naming Ann instead of this client is expected to throw.
    assertThrows<IllegalStateException> { model.stopFollowingRequest.fire(ann.userId) }
  }

  @Test
  fun retargetNamesBothUsers() {
    model.followingRetarget.fire(RdUserFollowingRetarget(host, guest))
    assertEquals("Following moved from Host to Guest", Notification.shown.last().content)
  }

  @Test
  fun ownRequestsAndJumpAreFiredButNotHandled() {
    val fired = mutableListOf<Any>()
    model.followingRequest.advise(Lifetime()) { fired += it }
    model.stopFollowingRequest.advise(Lifetime()) { fired += it }
    model.jumpTo.advise(Lifetime()) { fired += it }
    // Requests this client sends itself reach the model's signals but must not change lead, even a
    // forced follow of a known user.
    manager.requestFollowing(ann, true)
    manager.requestStopFollowing(ann)
    manager.jumpTo(ann)
    assertEquals(listOf(RdUserFollowingRequest(ann.userId, true), ann.userId, ann.userId), fired)
    assertNull(manager.lead.value)
  }

  @Test
  fun lookUps() {
    assertEquals(ann, manager.getUserById(ann.userId))
    // assertSame checks that the manager returns the model's own RdUserProperties object, not an
    // equal one.
    assertSame(model.userProperties[ann.userId], manager.getUserProperties(ann))
  }

  @Test
  fun userActions() {
    fun texts(user: RdUserModel) = manager.createUserActions(user).map { it.text }
    assertEquals(emptyList<String>(), texts(guest))
    manager.startFollowing(ann)
    assertEquals(listOf("Stop Following", "Jump to User"), texts(ann))

    val control = UnattendedHostControlSession()
    control.model.session.value = RdUnattendedHostSession()
    // Once a session is set, each non-host user also gets a separator with null text and a Kick
    // action; Host gets neither.
    ThinClientUnattendedHostControlHost.getInstance().session.value = control
    assertEquals(listOf("Follow", "Jump to User"), texts(host))
    assertEquals(listOf("Stop Following", "Jump to User", null, "Kick ${ann.name}"), texts(ann))
    val kicked = mutableListOf<RdUserId>()
    control.model.session.value!!.kickUser.advise(Lifetime()) { kicked += it }
    // Performing the last action fires kickUser with Ann's id.
    manager.createUserActions(ann).last().actionPerformed(AnActionEvent(project))
    assertEquals(listOf(ann.userId), kicked)
    System.setProperty("frontend.controller", "true")
    // A controller frontend gets no actions at all; the property is cleared afterwards so later
    // tests get actions again.
    assertEquals(emptyList<String>(), texts(host))
    System.clearProperty("frontend.controller")
  }
}
