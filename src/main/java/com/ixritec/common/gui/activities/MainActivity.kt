/*
 * Hosts the main menu. On first creation it puts a MainMenuFragment into the container and hands
 * it the screen key read from the launching intent. The companion builds the intents that open
 * this activity. Each intent may carry that key, and each clears the current task so that
 * MainActivity starts as the root of a fresh one.
 */
package com.ixritec.common.gui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.ixritec.common.R
import com.ixritec.common.gui.base.BaseActivity
import com.ixritec.common.gui.fragments.MainMenuFragment

class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_layout)

        // This runs only on a fresh start. After recreation the fragment manager restores the
        // fragment already in the container, and replacing it again would reset that fragment.
        if (savedInstanceState == null) {
            // The key is null when the intent carries none, for example one built by getMainIntent
            // without toScreen.
            val screenKey: String? = intent.getStringExtra(SCREEN_KEY)
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.container, MainMenuFragment.create(screenKey), "MAIN_MENU")
            transaction.commit()
        }
    }

    companion object {
        private const val SCREEN_KEY = "to_screen"

        fun getMainIntent(context: Context, toScreen: String? = null): Intent {
            val toMainActivity = Intent(context.applicationContext, MainActivity::class.java)
            if (toScreen != null) {
                toMainActivity.putExtra(SCREEN_KEY, toScreen)
            }
            // CLEAR_TASK combined with NEW_TASK drops every activity already in the task, so Back
            // from here leaves the app instead of returning to an older screen.
            toMainActivity.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            return toMainActivity
        }

        /**
         * This equals getMainIntent(context, "CHEST"). getPayoutsIntent and getCashbackIntent
         * differ only in the key, and the payouts one sends "EVENTS".
         */
        fun getChestIntent(context: Context): Intent {
            val chestIntent = Intent(context.applicationContext, MainActivity::class.java)
            chestIntent.putExtra(SCREEN_KEY, "CHEST")
            chestIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            return chestIntent
        }

        fun getPayoutsIntent(context: Context): Intent {
            val payoutsIntent = Intent(context.applicationContext, MainActivity::class.java)
            payoutsIntent.putExtra(SCREEN_KEY, "EVENTS")
            payoutsIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            return payoutsIntent
        }

        fun getCashbackIntent(context: Context): Intent {
            val cashbackIntent = Intent(context.applicationContext, MainActivity::class.java)
            cashbackIntent.putExtra(SCREEN_KEY, "CASHBACK")
            cashbackIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            return cashbackIntent
        }
    }
}
