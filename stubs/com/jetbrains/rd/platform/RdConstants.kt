// Stand-in for the reactive platform's constants: the characters not allowed in a user's name.
package com.jetbrains.rd.platform

object RdConstants {
  val notAllowedNameCharactersRegex = Regex("[\\p{Cntrl}<>&\"]")
}
