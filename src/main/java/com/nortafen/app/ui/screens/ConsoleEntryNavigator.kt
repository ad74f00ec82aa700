/*
 * Lets sixteen navigation callbacks travel as one (String) -> Unit value by implementing
 * Function1; each call hands them all to openConsoleEntry with the key.
 */
package com.nortafen.app.ui.screens

/** Holds the screen's callbacks and forwards them, with the given text, to [openConsoleEntry]. */
internal class ConsoleEntryNavigator(
  private val onOrders: () -> Unit,
  private val onDemands: () -> Unit,
  private val onProjects: () -> Unit,
  private val onTasks: () -> Unit,
  private val onContracts: () -> Unit,
  private val onCerts: () -> Unit,
  private val onAiChat: () -> Unit,
  private val onPatentFee: () -> Unit,
  private val onTmApplicants: () -> Unit,
  private val onMessages: () -> Unit,
  private val onBusiness: () -> Unit,
  private val onDemandPost: () -> Unit,
  private val onDemandMarket: () -> Unit,
  private val onAdvisors: () -> Unit,
  private val onMarket: () -> Unit,
  private val onSolutionShare: () -> Unit,
) : Function1<String, Unit> {
  /**
   * The key is not checked here, so any choice made from it, including for an empty or unknown
   * key, happens in openConsoleEntry.
   */
  override fun invoke(key: String) {
    // All sixteen callbacks share the type () -> Unit, so a swap still compiles but wires the
    // wrong action; keep this order matched to the callee, with the key last.
    openConsoleEntry(
      onOrders, onDemands, onProjects, onTasks, onContracts, onCerts,
      onAiChat, onPatentFee, onTmApplicants, onMessages, onBusiness, onDemandPost,
      onDemandMarket, onAdvisors, onMarket, onSolutionShare, key,
    )
  }
}
