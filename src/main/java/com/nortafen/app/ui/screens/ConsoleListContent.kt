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
  private val action0: (String) -> Unit,
  private val action1: () -> Unit,
  private val action2: () -> Unit,
  private val data3: Profile?,
  private val data4: Account?,
  private val data5: Boolean,
  private val action6: () -> Unit,
  private val action7: () -> Unit,
  private val action8: () -> Unit,
  private val data9: MutableState<CompanyExtras?>,
  private val data10: List<Project>,
  private val data11: Int,
  private val data12: Int,
  private val data13: String,
  private val action14: (String) -> Unit,
  private val data15: List<Business>,
  private val data16: Int,
  private val data17: Int,
  private val data18: MutableState<List<Pair<String, String>>>,
  private val data19: Int,
  private val data20: IpSummary?,
  private val data21: Int,
  private val data22: Int,
  private val data23: Boolean,
  private val data24: Int,
  private val data25: Int,
  private val data26: Int,
  private val action27: () -> Unit,
  private val data28: Double,
  private val action29: () -> Unit,
  private val action30: () -> Unit,
  private val action31: () -> Unit,
  private val data32: Double,
  private val action33: (Long) -> Unit,
  private val action34: () -> Unit,
  private val data35: MutableState<Pair<String, String>>,
  private val data36: MutableState<Boolean>,
) : Function1<LazyListScope?, Unit> {
  /**
   * p1 may be null; it is forwarded as is and nothing here checks it.
   */
  override fun invoke(p1: LazyListScope?) {
    // Thirty-seven stored values go by position, with the scope last. Many neighbours share a
    // type: the Int runs data11–12, data16–17, data21–22 and data24–26, the two Doubles, and the
    // () -> Unit callbacks. A swap among them compiles silently, so keep this order
    // matched to the callee's parameters.
    addConsoleItems(
      action0, action1, action2, data3, data4, data5,
      action6, action7, action8, data9, data10, data11,
      data12, data13, action14, data15, data16, data17,
      data18, data19, data20, data21, data22, data23,
      data24, data25, data26, action27, data28, action29,
      action30, action31, data32, action33, action34, data35,
      data36, p1,
    )
  }
}
