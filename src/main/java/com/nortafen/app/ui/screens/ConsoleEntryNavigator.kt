package com.nortafen.app.ui.screens

/** Holds the screen's callbacks and forwards them, with the given text, to [openConsoleEntry]. */
internal class ConsoleEntryNavigator(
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
) : Function1<String, Unit> {
  /**
   * Any text, including an empty string, is forwarded unchanged as the last argument.
   */
  override fun invoke(p1: String) {
    // All sixteen callbacks share one type, so swapping two still compiles; keep this order in
    // step with the callee.
    openConsoleEntry(
      action0, action1, action2, action3, action4, action5,
      action6, action7, action8, action9, action10, action11,
      action12, action13, action14, action15, p1,
    )
  }
}
