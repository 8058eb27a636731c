// Stand-in for the IDE platform's application: runs later on the AWT event queue.
package com.intellij.util

import java.awt.EventQueue

object Application {
  fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)
}

val application = Application
