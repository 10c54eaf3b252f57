/*
 * Holds one read-only list of IUiFlavorConfigurable for each screen or list item. Every list here
 * is empty, so a screen that copies its list, as InviteCodeActivity does with inviteCodeUifc, adds
 * no flavor configurables.
 */
package com.ixritec.common.config

object UIFlavorConfig {

    val promoCodeUifc = listOf<IUiFlavorConfigurable>()

    val inviteCodeUifc = listOf<IUiFlavorConfigurable>()

    val helpUifc = listOf<IUiFlavorConfigurable>()

    val inviteUifc = listOf<IUiFlavorConfigurable>()

    val mainUifc = listOf<IUiFlavorConfigurable>()

    val accountUifc = listOf<IUiFlavorConfigurable>()

    val payoutsUifc = listOf<IUiFlavorConfigurable>()

    val chestUifc = listOf<IUiFlavorConfigurable>()

    val cashbackUifc = listOf<IUiFlavorConfigurable>()

    val offerwallsUifc = listOf<IUiFlavorConfigurable>()

    val mainItemUifc = listOf<IUiFlavorConfigurable>()

    val paysystemItemUifc = listOf<IUiFlavorConfigurable>()

    val paysystemDropdownUifc = listOf<IUiFlavorConfigurable>()

    val eventItemUifc = listOf<IUiFlavorConfigurable>()

}
