package com.nortafen.app.ui.screens

import androidx.compose.runtime.Composable

/** Holds the screen's callbacks and change flags and draws [ConsoleScreen] with the callbacks. */
internal class ConsoleScreenCall(
  private val action0: () -> Unit,
  private val action1: () -> Unit,
  private val action2: () -> Unit,
  private val action3: () -> Unit,
  private val action4: () -> Unit,
  private val action5: () -> Unit,
  private val action6: () -> Unit,
  private val action7: () -> Unit,
  private val action8: () -> Unit,
  private val action9: () -> Unit,
  private val action10: () -> Unit,
  private val action11: () -> Unit,
  private val action12: () -> Unit,
  private val action13: () -> Unit,
  private val action14: () -> Unit,
  private val action15: () -> Unit,
  private val action16: (String) -> Unit,
  private val action17: () -> Unit,
  private val action18: () -> Unit,
  private val action19: (Long) -> Unit,
  private val action20: () -> Unit,
  private val data21: Int,
  private val data22: Int,
  private val data23: Int,
  private val data24: Int,
) {
  /**
   * The change flags data21–data24 are not forwarded; the screen takes only its callbacks.
   */
  @Composable
  operator fun invoke() {
    // Arguments go by position, and most callbacks share the type () -> Unit, so a reordering
    // still compiles but wires the wrong value. Keep this order matched to the callee.
    ConsoleScreen(
      action0, action1, action2, action3, action4, action5,
      action6, action7, action8, action9, action10, action11,
      action12, action13, action14, action15, action16, action17,
      action18, action19, action20,
    )
  }
}
