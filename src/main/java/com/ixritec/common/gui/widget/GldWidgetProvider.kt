/*
 * Draws the home-screen widget from values stored in Preferences. onReceive redraws every placed
 * instance through onUpdate when DATA_CHANGED arrives. views builds a fresh RemoteViews with the
 * texts and three tap targets, which open MainActivity on the chest, cashback and payouts screens.
 */
package com.ixritec.common.gui.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.ixritec.common.R
import com.ixritec.common.gui.activities.MainActivity
import com.ixritec.common.util.preferences.Preferences
import java.util.concurrent.TimeUnit

/**
 * The home-screen widget: the chest and cashback state that the screens store, and taps that open
 * the chest, cashback and payouts screens. updateWidget() sends DATA_CHANGED when the state changes.
 */
class GldWidgetProvider : AppWidgetProvider() {

    override fun onReceive(context: Context, intent: Intent) {
        // super handles the standard widget broadcasts, such as the system's periodic update.
        super.onReceive(context, intent)
        if (intent.action == DATA_CHANGED) {
            val manager = AppWidgetManager.getInstance(context)
            onUpdate(context, manager, manager.getAppWidgetIds(ComponentName(context, GldWidgetProvider::class.java)))
        }
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) {
            manager.updateAppWidget(id, views(context))
        }
    }

    private fun views(context: Context) = RemoteViews(context.packageName, R.layout.widget_gld).apply {
        // -1 means unknown. A stored free attempt or a wait of 0 shows ready. A positive wait
        // shows hours:minutes, e.g. 5400000 ms gives 1:30.
        val millisToNextChest = Preferences.millisToNextChest.getLong() ?: -1L
        setTextViewText(R.id.widget_chest,
            when {
                Preferences.hasFreeLotteryAttempt.getBoolean() || millisToNextChest == 0L ->
                    context.getString(R.string.widget_chest_ready)
                millisToNextChest > 0 -> context.getString(R.string.widget_chest_wait, String.format("%d:%02d",
                    TimeUnit.MILLISECONDS.toHours(millisToNextChest),
                    TimeUnit.MILLISECONDS.toMinutes(millisToNextChest) % 60))
                else -> context.getString(R.string.menu_chest_label)
            })
        // Progress such as 3 of 10 is shown only when the count is 0 or more and the total is
        // positive. Otherwise the plain label is shown.
        val count = Preferences.cashbackCount.getInt() ?: -1
        val total = Preferences.cashbackTotalCount.getInt() ?: -1
        setTextViewText(R.id.widget_cashback,
            if (count >= 0 && total > 0) context.getString(R.string.widget_cashback, count, total)
            else context.getString(R.string.menu_cashback_label))
        setOnClickPendingIntent(R.id.widget_chest, open(context, 1, MainActivity.getChestIntent(context)))
        setOnClickPendingIntent(R.id.widget_cashback, open(context, 2, MainActivity.getCashbackIntent(context)))
        setOnClickPendingIntent(R.id.widget_payouts, open(context, 3, MainActivity.getPayoutsIntent(context)))
    }

    /**
     * Each tap target has its own request code, so the system keeps three separate PendingIntents.
     * FLAG_UPDATE_CURRENT refreshes their extras, and FLAG_IMMUTABLE stops the widget host from
     * changing them.
     */
    private fun open(context: Context, code: Int, intent: Intent): PendingIntent =
        PendingIntent.getActivity(context, code, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    companion object {
        // Senders must put exactly this action on the broadcast, or onReceive ignores it.
        const val DATA_CHANGED = "gui.widget.DATA_CHANGED"
    }
}
