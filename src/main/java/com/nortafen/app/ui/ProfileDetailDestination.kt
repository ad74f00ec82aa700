/*
 * Turns each callback of the profile screen into a call on one shared controller. Most callbacks
 * push a named route. Orders goes through switchTab instead, and logout rebuilds the stack around
 * a fresh home entry.
 */
package com.nortafen.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.nortafen.app.ui.screens.ProfileScreen

// Content of the profile destination; each action opens the matching route.
internal fun ProfileDetailDestination(
    nav: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        ProfileScreen(
                    onOpenMessages = { nav.navigate("messages") },
                    onOpenAdvisors = { nav.navigate("advisors") },
                    onOpenOrders = { nav.switchTab("orders") },
                    onOpenDemands = { nav.navigate("demands") },
                    onOpenProjectSquare = { nav.navigate("projects") },
                    onOpenContracts = { nav.navigate("contracts") },
                    onOpenCerts = { nav.navigate("certs") },
                    onOpenBusiness = { nav.navigate("business") },
                    onOpenCompanyProfile = { nav.navigate("company-profile") },
                    onOpenSettings = { nav.navigate("settings") },
                    onOpenWallet = { nav.navigate("wallet") },
                    onOpenDistributor = { nav.navigate("distributor") },
                    onOpenLogin = { nav.navigate("login") },
                    onLogout = {
                        nav.navigate("home") {
                            // Inclusive popUpTo removes the old home entry and everything above it
                            // before the new home is pushed. For example, home, profile, wallet
                            // becomes a single home, so Back cannot return to the profile screen.
                            popUpTo("home") { inclusive = true }
                        }
                    },
                )
}
