// Stand-in for the IDE platform's notifications: notify prints the line with its actions and keeps it in shown.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project

class Notification(val groupId: String, val content: String) {
  val actions = ArrayList<AnAction>()

  fun addAction(action: AnAction) = apply { actions += action }

  fun notify(project: Project?) {
    println("[$groupId] $content" + actions.joinToString("") { " [${it.text}]" })
    shown += this
  }

  companion object {
    /**
     * Every notified instance is kept here for the life of the process; the platform's
     * Notification has no such list.
     */
    val shown = ArrayList<Notification>()
  }
}
