/*
 * Lets ProfileScreen be drawn through a single no-argument call. The constructor captures the
 * navigation and logout callbacks, and invoke hands them to ProfileScreen, so callers can keep
 * this one object instead of every lambda.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.Composable

/**
 * Holds ProfileScreen's fourteen callbacks and draws the screen with them when invoked.
 */
internal class ProfileScreenAction(
    private val onOpenMessages: () -> Unit,
    private val onOpenAdvisors: () -> Unit,
    private val onOpenOrders: () -> Unit,
    private val onOpenDemands: () -> Unit,
    private val onOpenProjectSquare: () -> Unit,
    private val onOpenContracts: () -> Unit,
    private val onOpenCerts: () -> Unit,
    private val onOpenBusiness: () -> Unit,
    private val onOpenCompanyProfile: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val onOpenWallet: () -> Unit,
    private val onOpenDistributor: () -> Unit,
    private val onOpenLogin: () -> Unit,
    private val onLogout: () -> Unit,
    private val changedFlags0: Int,
    private val changedFlags1: Int,
    private val changedFlags2: Int
) {
    /**
     * The callbacks are fixed vals captured at construction, so changing any of them needs a new
     * instance. As a composable operator, it must be called from composition, as action().
     */
    @Composable
    operator fun invoke() {
        // Arguments are forwarded unchanged, in ProfileScreen's parameter order.
        ProfileScreen(onOpenMessages, onOpenAdvisors, onOpenOrders, onOpenDemands, onOpenProjectSquare, onOpenContracts, onOpenCerts, onOpenBusiness, onOpenCompanyProfile, onOpenSettings, onOpenWallet, onOpenDistributor, onOpenLogin, onLogout)
    }
}
