package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.nortafen.app.data.Account
import com.nortafen.app.data.Business
import com.nortafen.app.data.CompanyExtras
import com.nortafen.app.data.IpSummary
import com.nortafen.app.data.Profile
import com.nortafen.app.data.Project

/** Holds the screen's state and callbacks and forwards them, with the list scope, to [addConsoleItems]. */
internal class ConsoleListContent(
  private val onSearch: (String) -> Unit,
  private val onOpenMessages: () -> Unit,
  private val onOpenAiChat: () -> Unit,
  private val profile: Profile?,
  private val account: Account?,
  private val verified: Boolean,
  private val onOpenCompanyProfile: () -> Unit,
  private val onOpenRealname: () -> Unit,
  private val onOpenLogin: () -> Unit,
  private val extras: MutableState<CompanyExtras?>,
  private val projects: List<Project>,
  private val ongoingProjects: Int,
  private val waitingAccept: Int,
  private val hintLocked: String,
  private val go: (String) -> Unit,
  private val businesses: List<Business>,
  private val activeBusiness: Int,
  private val expiringBusiness: Int,
  private val recent: MutableState<List<Pair<String, String>>>,
  private val ipCount: Int,
  private val ipSummary: IpSummary?,
  private val demandsTotal: Int,
  private val demandsActive: Int,
  private val personalOnly: Boolean,
  private val unpaidCount: Int,
  private val expiringIp: Int,
  private val pendingContracts: Int,
  private val onOpenOrders: () -> Unit,
  private val unpaidAmount: Double,
  private val onOpenProjects: () -> Unit,
  private val onOpenBusiness: () -> Unit,
  private val onOpenContracts: () -> Unit,
  private val monthPaid: Double,
  private val onOpenAdvisorDetail: (Long) -> Unit,
  private val onOpenAdvisors: () -> Unit,
  private val qrDialog: MutableState<Pair<String, String>>,
  private val showAllShortcuts: MutableState<Boolean>,
) : Function1<LazyListScope?, Unit> {
  /**
   * The scope may be null; it is forwarded as is and nothing here checks it.
   */
  override fun invoke(scope: LazyListScope?) {
    // Thirty-seven stored values go by position, with the scope last. Many neighbours share a
    // type: the Int runs ongoingProjects–waitingAccept, activeBusiness–expiringBusiness,
    // demandsTotal–demandsActive and unpaidCount–pendingContracts, the two Doubles, and the
    // () -> Unit callbacks. A swap among them compiles silently, so keep this order
    // matched to the callee's parameters.
    addConsoleItems(
      onSearch, onOpenMessages, onOpenAiChat, profile, account, verified,
      onOpenCompanyProfile, onOpenRealname, onOpenLogin, extras, projects, ongoingProjects,
      waitingAccept, hintLocked, go, businesses, activeBusiness, expiringBusiness,
      recent, ipCount, ipSummary, demandsTotal, demandsActive, personalOnly,
      unpaidCount, expiringIp, pendingContracts, onOpenOrders, unpaidAmount, onOpenProjects,
      onOpenBusiness, onOpenContracts, monthPaid, onOpenAdvisorDetail, onOpenAdvisors, qrDialog,
      showAllShortcuts, scope,
    )
  }
}
