// Stand-in for the IDE platform's actions.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

abstract class AnAction(val text: String?) {
  abstract fun actionPerformed(e: AnActionEvent)
}

/**
 * Carries only the project, while the platform's event also carries a data context and
 * presentation.
 */
class AnActionEvent(val project: Project?)

class Separator : AnAction(null) {
  override fun actionPerformed(e: AnActionEvent) {}
}
