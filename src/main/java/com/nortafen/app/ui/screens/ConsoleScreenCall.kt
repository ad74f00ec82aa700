package com.nortafen.app.ui.screens

import androidx.compose.runtime.Composable

/** Holds the screen's callbacks and change flags and draws [ConsoleScreen] with the callbacks. */
internal class ConsoleScreenCall(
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
  private val onSearch: (String) -> Unit,
  private val onCompanyProfile: () -> Unit,
  private val onRealnameVerify: () -> Unit,
  private val onAdvisor: (Long) -> Unit,
  private val onLogin: () -> Unit,
  private val changedFlags0: Int,
  private val changedFlags1: Int,
  private val changedFlags2: Int,
  private val changedFlags3: Int,
) {
  /**
   * The change flags changedFlags0–3 are not forwarded; the screen takes only its callbacks.
   */
  @Composable
  operator fun invoke() {
    // Arguments go by position, and most callbacks share the type () -> Unit, so a reordering
    // still compiles but wires the wrong value. Keep this order matched to the callee.
    ConsoleScreen(
      onOrders, onDemands, onProjects, onTasks, onContracts, onCerts,
      onAiChat, onPatentFee, onTmApplicants, onMessages, onBusiness, onDemandPost,
      onDemandMarket, onAdvisors, onMarket, onSolutionShare, onSearch, onCompanyProfile,
      onRealnameVerify, onAdvisor, onLogin,
    )
  }
}
