/*
 * Reuses AccountEmailCommonFragment unchanged under a shorter name, adding no members or
 * overrides.
 */
package com.ixritec.common.gui.fragments

import com.ixritec.common.gui.fragments.account.AccountEmailCommonFragment

class AccountFragment: AccountEmailCommonFragment() {}
