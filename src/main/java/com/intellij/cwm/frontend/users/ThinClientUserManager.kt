/*
 * Keeps the thin client's view of session users and following state in step with a shared
 * UserModel, feeding the base UserManager's collections and properties from it and turning local
 * follow and jump calls into writes and signals on it. bindWithModel must run before any override,
 * because every override reads the lateinit model it sets. Collection subscriptions hand each
 * item's own lifetime to its work, so that work ends when the item leaves. Local requests are
 * fired inside UserRequestFollowingCookie.using, and the matching handlers return early when
 * isLocalChange() reports true. Log and error text comes from a string table decoded on first use
 * in the companion object.
 */
package com.intellij.cwm.frontend.users

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.cwm.plugin.common.users.UserRequestFollowingCookie
import com.intellij.cwm.plugin.common.users.isHost
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.platform.RdConstants
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost

class ThinClientUserManager(project: Project) : UserManager(project) {
  /**
   * Set only in bindWithModel; reading it earlier throws UninitializedPropertyAccessException.
   */
  private lateinit var model: UserModel

  /**
   * False when this frontend process is the controller.
   */
  override val cwmActionsAllowed: Boolean
    get() = !FrontendProcessInfo.isController

  internal fun bindWithModel(userModel: UserModel) {
    model = userModel

    // Properties are looked up once, when the user appears; if none exist at that moment,
    // connected gets no values for that user.
    connectableUsers.view(serviceLifetime) { lt, _, connectableUser ->
      val properties = model.userProperties[connectableUser.user.userId] ?: return@view
      properties.connected.flowInto(lt, connectableUser.connected)
    }

    // Users are registered in sanitized form, so names held by the base class may differ from
    // model.users entries.
    model.users.view(serviceLifetime) { lt, _, rdUser ->
      registerUser(lt, sanitizeUser(rdUser))
    }

    model.followers.view(serviceLifetime) { lt, _, userId ->
      val stringKey = 119670197549610L.toInt()
      // A follower id must already be in model.users; otherwise an IllegalStateException ends this
      // handler.
      val user = model.users[userId]
        ?: throw IllegalStateException(decodeString(476217554, 476248971, stringKey) + userId + decodeString(476217549, 476218618, stringKey))
      logger.debug { decodeString(476217548, -476244354, stringKey) + user.userId.clientIdValue + decodeString(476217551, -476244838, stringKey) + user.name }

      // addUnique with the item lifetime keeps one entry per user and removes it when the follower
      // leaves.
      followersList.addUnique(lt, user)
    }

    model.follow.advise(serviceLifetime) {
      // toInt keeps only the low 32 bits of the Long, and that value is the key decodeString
      // needs.
      val stringKey = 47259503936540L.toInt()
      if (it == null) logger.debug { decodeString(-1978777864, 1978775208, stringKey) }
      else logger.debug { decodeString(-1978777857, -1978784929, stringKey) + it }

      // A null id, or an id not in model.users, both leave the lead empty.
      leadProperty.value = it?.let { userId -> model.users[userId] }
    }

    model.followingRequest.advise(serviceLifetime) {
      // Skips requests this client fired itself through requestFollowing.
      if (UserRequestFollowingCookie.isLocalChange()) return@advise

      val stringKey = 50781057377243L.toInt()
      val user = model.users[it.userId]
        ?: throw IllegalStateException(decodeString(-1659037382, 1659021168, stringKey) + it.userId + decodeString(-1659037381, 1659012502, stringKey))

      logger.debug { decodeString(-1659037388, 1659027830, stringKey) + user.userId.clientIdValue + decodeString(-1659037387, 1659037746, stringKey) + user.name }

      // Following starts only if the user accepts the notification; the force flag is passed on to
      // it.
      UserNotifications.askForFollowOtherUser(project, user, it.force) {
        startFollowing(user)
      }
    }

    model.stopFollowingRequest.advise(serviceLifetime) {
      if (UserRequestFollowingCookie.isLocalChange()) return@advise

      val stringKey = 36807155101115L.toInt()
      // check throws IllegalStateException when the request targets someone other than the current
      // user.
      check(me.value?.userId == it) { decodeString(714626903, 714618099, stringKey) }

      // When not following anyone there is nothing to stop, so no notification is shown.
      if (lead.value == null) return@advise
      logger.debug { decodeString(714626896, 714617558, stringKey) }
      stopFollowing()
      GuestNotifications.showFollowingStoppedNotification(project)
    }

    model.followingRetarget.advise(serviceLifetime) {
      UserNotifications.showFollowingRetargetNotification(project, it.fromUser, it.toUser)
    }

    // The session is enabled only after all model bindings above are in place
    application.invokeLater { sessionEnabledProperty.set(true) }
  }

  override fun jumpTo(user: RdUserModel) {
    logger.debug { decodeString(-1135737209, 1135723930, 101053126278261L.toInt()) + user.userId }
    // Only the user id is sent.
    model.jumpTo.fire(user.userId)
  }

  override fun startFollowing(user: RdUserModel) {
    // Writes the id only when the user is still in model.users, otherwise clears following.
    model.follow.value = model.users[user.userId]?.let { user.userId }
    // The snapshot is taken after the write above.
    recentLead = Property(lead.value)
  }

  override fun stopFollowing() {
    // Captured before clearing so recentLead keeps the lead being left.
    val previousLead = Property(lead.value)
    model.follow.value = null
    recentLead = previousLead
  }

  override fun requestFollowing(user: RdUserModel, force: Boolean) {
    UserRequestFollowingCookie.using {
      model.followingRequest.fire(RdUserFollowingRequest(user.userId, force))
    }
  }

  override fun requestStopFollowing(user: RdUserModel) {
    UserRequestFollowingCookie.using {
      model.stopFollowingRequest.fire(user.userId)
    }
  }

  /**
   * Builds a new model keeping only id, name and color bucket, with every match of the
   * disallowed-character regex removed from the name; a name made only of such characters becomes
   * empty.
   */
  private fun sanitizeUser(user: RdUserModel): RdUserModel {
    return RdUserModel(
      user.userId,
      RdConstants.notAllowedNameCharactersRegex.replace(user.name, ""),
      user.colorBucket
    )
  }

  override fun getUserById(id: RdUserId): RdUserModel? {
    // Returns null for ids not in the model.
    return model.users[id]
  }

  override fun getUserProperties(user: RdUserModel): RdUserProperties? {
    return model.userProperties[user.userId]
  }

  // The kick action is offered only while an unattended host session is active and the user is not the host
  override fun createUserActions(user: RdUserModel): List<AnAction> {
    // A null at any step of this chain means no active session.
    val session = ThinClientUnattendedHostControlHost.getInstance().session.value?.model?.session?.value
    if (session == null || user.isHost) return super.createUserActions(user)
    // A separator divides the base actions from the kick action.
    return super.createUserActions(user) + listOf(Separator(), createKickAction(session, user))
  }

  companion object {
    /**
     * Filled once at class initialization; decodedStrings caches results by the same slot index.
     */
    private val encodedStrings: Array<String?> = unpackStrings()
    private val decodedStrings = arrayOfNulls<String>(31)
    private val logger: Logger = Logger.getInstance(ThinClientUserManager::class.java)

    // Splits the packed string data into the encoded string table
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(31)
      var count = 0
      // Segments lie back to back; after each segment, one char gives the length of the next, and
      // the first segment's length is fixed by segmentLength.
      var data = "-------\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-"
      var length = data.length
      var segmentLength = 7
      var offset = -1
      var key = 122
      var secondPart = false
      while (true) {
        // Steps past the length char, or from -1 to 0 on the first pass.
        offset++
        val chars = data.substring(offset, offset + segmentLength).toCharArray()
        var pos = 0
        do {
          val mask = when (pos % 7) {
            0 -> 37
            1 -> 22
            2 -> 95
            3 -> 103
            4 -> 108
            5 -> 122
            else -> 66
          }
          // Each char is XORed with key XOR a mask chosen by its position modulo 7.
          chars[pos] = (chars[pos].code xor (key xor mask)).toChar()
          pos++
        } while (pos < chars.size)
        strings[count++] = String(chars).intern()
        offset += segmentLength
        // While data remains, the char at offset gives the next segment length and the loop reads
        // on from the following char.
        if (offset < length) {
          segmentLength = data[offset].code
          continue
        }
        // The second block is read with key 8 and a first segment length of 8; when it runs out
        // the loop ends.
        if (secondPart) break
        data = "--------"
        length = data.length
        segmentLength = 8
        offset = -1
        key = 8
        secondPart = true
      }
      return strings
    }

    // Decodes one entry of the string table on first use and caches it
    private fun decodeString(id: Int, keyBits: Int, stringKey: Int): String {
      // Each call site's id, XORed with its stringKey and the fixed constant, gives the slot
      // shared by both tables.
      val slot = (id xor stringKey xor 0xfffffaf7.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The low byte of the first encoded char picks a shift from this 256-entry table.
        val shift = when (chars[0].code and 0xff) {
          0 -> 168; 1 -> 88; 2 -> 28; 3 -> 76; 4 -> 197; 5 -> 136; 6 -> 7; 7 -> 152
          8 -> 209; 9 -> 200; 10 -> 98; 11 -> 147; 12 -> 217; 13 -> 214; 14 -> 96; 15 -> 201
          16 -> 83; 17 -> 177; 18 -> 164; 19 -> 103; 20 -> 230; 21 -> 128; 22 -> 101; 23 -> 24
          24 -> 224; 25 -> 181; 26 -> 182; 27 -> 255; 28 -> 75; 29 -> 110; 30 -> 160; 31 -> 17
          32 -> 94; 33 -> 104; 34 -> 228; 35 -> 113; 36 -> 108; 37 -> 51; 38 -> 105; 39 -> 221
          40 -> 213; 41 -> 205; 42 -> 163; 43 -> 50; 44 -> 32; 45 -> 73; 46 -> 91; 47 -> 138
          48 -> 218; 49 -> 44; 50 -> 249; 51 -> 58; 52 -> 247; 53 -> 4; 54 -> 178; 55 -> 125
          56 -> 135; 57 -> 66; 58 -> 43; 59 -> 196; 60 -> 111; 61 -> 23; 62 -> 251; 63 -> 202
          64 -> 9; 65 -> 199; 66 -> 137; 67 -> 210; 68 -> 141; 69 -> 121; 70 -> 54; 71 -> 30
          72 -> 153; 73 -> 97; 74 -> 21; 75 -> 211; 76 -> 47; 77 -> 169; 78 -> 240; 79 -> 180
          80 -> 134; 81 -> 120; 82 -> 39; 83 -> 22; 84 -> 45; 85 -> 146; 86 -> 171; 87 -> 170
          88 -> 0; 89 -> 99; 90 -> 227; 91 -> 90; 92 -> 74; 93 -> 215; 94 -> 207; 95 -> 208
          96 -> 130; 97 -> 129; 98 -> 254; 99 -> 235; 100 -> 157; 101 -> 118; 102 -> 18; 103 -> 220
          104 -> 59; 105 -> 67; 106 -> 253; 107 -> 173; 108 -> 142; 109 -> 241; 110 -> 16; 111 -> 190
          112 -> 93; 113 -> 112; 114 -> 183; 115 -> 250; 116 -> 89; 117 -> 69; 118 -> 162; 119 -> 239
          120 -> 172; 121 -> 27; 122 -> 188; 123 -> 186; 124 -> 81; 125 -> 161; 126 -> 244; 127 -> 52
          128 -> 124; 129 -> 15; 130 -> 194; 131 -> 195; 132 -> 12; 133 -> 78; 134 -> 84; 135 -> 109
          136 -> 42; 137 -> 65; 138 -> 232; 139 -> 114; 140 -> 119; 141 -> 143; 142 -> 229; 143 -> 36
          144 -> 148; 145 -> 145; 146 -> 60; 147 -> 64; 148 -> 126; 149 -> 131; 150 -> 150; 151 -> 37
          152 -> 243; 153 -> 140; 154 -> 77; 155 -> 35; 156 -> 25; 157 -> 86; 158 -> 242; 159 -> 34
          160 -> 222; 161 -> 166; 162 -> 56; 163 -> 49; 164 -> 29; 165 -> 252; 166 -> 70; 167 -> 72
          168 -> 238; 169 -> 33; 170 -> 192; 171 -> 139; 172 -> 8; 173 -> 11; 174 -> 31; 175 -> 179
          176 -> 155; 177 -> 151; 178 -> 106; 179 -> 107; 180 -> 19; 181 -> 149; 182 -> 165; 183 -> 92
          184 -> 123; 185 -> 82; 186 -> 154; 187 -> 245; 188 -> 189; 189 -> 175; 190 -> 223; 191 -> 68
          192 -> 62; 193 -> 40; 194 -> 5; 195 -> 87; 196 -> 55; 197 -> 63; 198 -> 159; 199 -> 71
          200 -> 167; 201 -> 174; 202 -> 187; 203 -> 10; 204 -> 115; 205 -> 233; 206 -> 144; 207 -> 234
          208 -> 79; 209 -> 156; 210 -> 122; 211 -> 26; 212 -> 176; 213 -> 184; 214 -> 246; 215 -> 13
          216 -> 38; 217 -> 57; 218 -> 237; 219 -> 80; 220 -> 100; 221 -> 133; 222 -> 3; 223 -> 219
          224 -> 127; 225 -> 193; 226 -> 231; 227 -> 203; 228 -> 132; 229 -> 225; 230 -> 236; 231 -> 198
          232 -> 226; 233 -> 6; 234 -> 2; 235 -> 95; 236 -> 248; 237 -> 48; 238 -> 85; 239 -> 116
          240 -> 1; 241 -> 41; 242 -> 53; 243 -> 102; 244 -> 204; 245 -> 46; 246 -> 206; 247 -> 117
          248 -> 20; 249 -> 14; 250 -> 212; 251 -> 158; 252 -> 191; 253 -> 216; 254 -> 61
          else -> 185
        }
        // Low byte of mixed seeds the even-position key and its second byte the odd-position key,
        // each minus the shift and wrapped into 0..255, so -10 becomes 246.
        val mixed = keyBits xor stringKey
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (pos in chars.indices) {
          if (pos % 2 == 0) {
            chars[pos] = (chars[pos].code xor evenKey).toChar()
            // The key rotates right by 3 within a byte and is XORed with the char just decoded, so
            // each char depends on the decoded chars before it at the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
          }
          else {
            chars[pos] = (chars[pos].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
          }
        }
        decodedStrings[slot] = String(chars).intern()
      }
      // Later calls for the same slot return the cached string without decoding again.
      return decodedStrings[slot]!!
    }
  }
}
