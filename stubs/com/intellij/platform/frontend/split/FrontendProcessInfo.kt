// Stand-in for the IDE platform's frontend process info: a controller process when -Dfrontend.controller=true.
package com.intellij.platform.frontend.split

object FrontendProcessInfo {
  val isController: Boolean get() = java.lang.Boolean.getBoolean("frontend.controller")
}
