/*
 * Classifies remote key codes: center, Enter and numpad Enter count as admin keys.
 */
package br.com.taldevex.player

import android.view.KeyEvent

object TvRemoteKeyPolicy {
    fun isAdminKey(keyCode: Int): Boolean = keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
        keyCode == KeyEvent.KEYCODE_ENTER ||
        keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
}
