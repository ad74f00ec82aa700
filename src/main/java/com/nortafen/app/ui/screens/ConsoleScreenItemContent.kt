/*
 * Builds the company card for one lazy-list item of the console screen. The class holds the
 * profile, the optional account, the verification flag, three navigation callbacks and a mutable
 * extras holder. Calling it lays out a padded column with CompanyHeroCard. Extras are read inside
 * the composable, so assigning to that state later recomposes the card with the address, applicant
 * type and join date.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.nortafen.app.data.Account
import com.nortafen.app.data.CompanyExtras
import com.nortafen.app.data.Profile
import com.nortafen.app.ui.theme.Space

class ConsoleScreenItemContent(
    private val profile: Profile,
    private val account: Account?,
    private val verified: Boolean,
    private val onOpenCompanyProfile: () -> Unit,
    private val onOpenRealname: () -> Unit,
    private val onOpenLogin: () -> Unit,
    private val extras: MutableState<CompanyExtras?>,
) {
    /**
     * As an operator, invoke lets an instance be called like a function, as content(itemScope).
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column(
            Modifier.padding(horizontal = Space.lg),
            verticalArrangement = Arrangement.Top
        ) {
            // loggedIn is true exactly when account is non-null. While extras.value is null, all
            // three extras fields reach the card as null.
            CompanyHeroCard(
                profile = profile,
                loggedIn = account != null,
                verified = verified,
                address = extras.value?.address,
                applicantType = extras.value?.applicantType,
                joinedAt = extras.value?.joinedAt,
                onOpenCompanyProfile = onOpenCompanyProfile,
                onOpenRealname = onOpenRealname,
                onOpenLogin = onOpenLogin
            )
        }
    }
}
