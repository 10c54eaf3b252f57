/*
 * Binds onboarding pages to a RecyclerView in which every page uses the same inflated layout.
 * onBindViewHolder picks what to show by the page's subtype: a default page shows a central image,
 * and a tasks page shows four task rows instead. Holders are recycled between pages of both kinds,
 * so each branch shows its own section and also hides the other branch's section.
 */
package com.ixritec.common.gui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.ixritec.common.R
import com.ixritec.common.gui.adapters.models.OnboardingDefaultPage
import com.ixritec.common.gui.adapters.models.OnboardingPage
import com.ixritec.common.gui.adapters.models.OnboardingTasksPage
import com.ixritec.common.gui.base.BaseViewHolder
import com.ixritec.common.util.hide
import com.ixritec.common.util.show

class OnboardingViewPagerAdapter(
    private val items: List<OnboardingPage>,
) : RecyclerView.Adapter<BaseViewHolder>() {

    /**
     * viewType is ignored because both page kinds share one layout and differ only in which parts
     * are visible.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.onboarding_item_view, parent, false)
        return BaseViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val item = items[position]
        val view = holder.itemView
        // A page that matches neither subtype falls through both branches, so the view keeps
        // whatever its previous binding set.
        when (item) {
            is OnboardingDefaultPage -> {
                view.findViewById<TextView>(R.id.page_title_tv).text = item.title
                view.findViewById<ImageView>(R.id.central_image_iv).apply {
                    show()
                    setImageResource(item.centralImageRes)
                }
                view.findViewById<ConstraintLayout>(R.id.tasks_content_cl).hide()
                view.findViewById<ImageView>(R.id.title_background_iv).setImageResource(item.topImageRes)
                view.findViewById<Button>(R.id.next_btn).apply {
                    text = item.btnText
                    // Setting a new listener on each bind replaces the listener from the page this
                    // holder showed before, so a click runs the current page's callback.
                    setOnClickListener { item.onClick.invoke() }
                }
            }
            is OnboardingTasksPage -> {
                view.findViewById<TextView>(R.id.page_title_tv).text = item.title
                view.findViewById<ImageView>(R.id.title_background_iv).setImageResource(item.topImageRes)
                view.findViewById<ImageView>(R.id.central_image_iv).hide()
                view.findViewById<ConstraintLayout>(R.id.tasks_content_cl).apply {
                    show()
                    // each title/reward view pair is filled from the task at the same index
                    listOf(
                        view.findViewById<TextView>(R.id.diamond_task_title_tv) to
                                view.findViewById<TextView>(R.id.diamond_task_reward_tv),
                        view.findViewById<TextView>(R.id.platinum_task_title_tv) to
                                view.findViewById<TextView>(R.id.platinum_task_reward_tv),
                        view.findViewById<TextView>(R.id.royal_task_title_tv) to
                                view.findViewById<TextView>(R.id.royal_task_reward_tv),
                        view.findViewById<TextView>(R.id.premium_task_title_tv) to
                                view.findViewById<TextView>(R.id.premium_task_reward_tv)
                    ).forEachIndexed { i, pair ->
                        val task = item.tasksToRewardList[i]
                        // tasksToRewardList must hold at least four entries, or indexing at i
                        // throws, and any entries after the fourth are not shown. Each entry's
                        // first value fills the title and its second fills the reward; for
                        // example, index 2 fills the royal pair.
                        pair.first.text = task.first
                        pair.second.text = task.second
                    }
                }
                view.findViewById<Button>(R.id.next_btn).apply {
                    text = item.btnText
                    setOnClickListener { item.onClick.invoke() }
                }
            }
        }
    }

}
