/*
 * Runs a game flow inside one fragment container. It starts with GamesFragment and swaps in the
 * player and top fragments as back-stack replacements. It also switches between a base toolbar and
 * a player toolbar that has three alternate inner layouts: score, level and finished. Public show
 * and update methods fill the player toolbar. A back-stack listener unlocks orientation and
 * restores the base toolbar once the stack empties. Back presses during a running game ask for
 * confirmation, and one loading dialog is built in onCreate and then shown or dismissed on the UI
 * thread.
 */
package com.ixritec.common.gui.activities

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout

import com.ixritec.android.wt.R
import com.ixritec.common.gui.base.BaseActivity
import com.ixritec.common.gui.base.BaseFragment
import com.ixritec.common.network.models.games.GameLevelDto
import com.ixritec.common.network.models.games.GamesMissionDto

import analytics.Analytics
import databinding.ActivityGameBinding
import dialogs.LoadingDialog
import extensions.alert
import extensions.gone
import extensions.goneAll
import extensions.visible
import extensions.visibleAll
import formatters.GameFormatter
import games.GamesFragment
import levels.LevelProgress
import player.GamePlayerFragment
import repositories.GamesRepository
import top.GameTopFragment

class GameActivity : BaseActivity<ActivityGameBinding>() {

    companion object {

        fun createIntent(context: Context): Intent {
            val intent = Intent(context.applicationContext, GameActivity::class.java)
            // The intent is built from the application context, which is not an Activity, so
            // starting it needs FLAG_ACTIVITY_NEW_TASK.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            return intent
        }

        /**
         * Runs on every back-stack change but acts only when no entries remain, which means the
         * root GamesFragment is showing again. It undoes the portrait lock from openGamePlayer and
         * the base-toolbar hiding done by setupToolbarLayout.
         */
        private fun restoreOrientationIfIdle(activity: GameActivity) {
            if (activity.supportFragmentManager.backStackEntryCount == 0) {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                activity.setupToolbars(activity.binding)
            }
        }

        /**
         * Sends the player toolbar's back button through onBackPressed, so the in-game exit
         * confirmation applies to it too.
         */
        private fun onToolbarNavigationClick(activity: GameActivity, view: View) {
            activity.onBackPressed()
        }

    }

    /**
     * A singleton function object, so createBindingInflater hands back the same inflater instance
     * on every call.
     */
    private object BindingInflater : (LayoutInflater) -> ActivityGameBinding {
        override fun invoke(layoutInflater: LayoutInflater): ActivityGameBinding = ActivityGameBinding.inflate(layoutInflater)
    }

    override fun createBindingInflater(): (LayoutInflater) -> ActivityGameBinding = BindingInflater

    private var loadingDialog: LoadingDialog? = null

    override fun onBackPressed() {
        // When a game is in progress, the positive button calls super directly, which skips this
        // check so the dialog is not shown again. The empty negative button only closes the
        // dialog.
        if (hasGameFragment()) {
            alert {
                message(R.string.game_player_exit_dialog_text)
                positiveButton(R.string.game_player_exit_dialog_positive_button_text) {
                    super.onBackPressed()
                }
                negativeButton { }
            }.show()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupToolbars(binding)
        createLoadingDialog()

        // After recreation the fragment manager restores its fragments itself, so adding again
        // here would stack a duplicate GamesFragment.
        if (savedInstanceState == null) {

            val transaction = supportFragmentManager.beginTransaction()
            // Added without a back-stack entry, so it is the root fragment and a back-stack count
            // of zero means it is visible.
            transaction.add(R.id.game_container, GamesFragment.newInstance(), "GAME")
            transaction.commit()
        }

        // Registered on every onCreate, including recreation, because the listener is tied to this
        // activity instance.
        supportFragmentManager.addOnBackStackChangedListener { restoreOrientationIfIdle(this@GameActivity) }
    }

    private fun setupToolbars(binding: ActivityGameBinding) {
        binding.gamePlayerToolbar.gone()
        binding.gameBaseToolbar.visible()

        // Detach the current action bar before attaching the base toolbar again
        setSupportActionBar(null)
        setSupportActionBar(binding.gameBaseToolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun createLoadingDialog() {
        val drawables = listOf(
            R.drawable.ic_game_loading_dialog,
            R.drawable.ic_game_loading_dialog_full
        )

        val loadingDialog = LoadingDialog()

        loadingDialog.setImageResources(drawables)
        loadingDialog.setCancelableDialog(false)

        // Uses half dim and a zero background colour. The image spins on rotationY from 0 to 180
        // while fading alpha from 0 to 1, over a duration of 600.
        loadingDialog.setDimAmount(0.5F)
        loadingDialog.setBackgroundColor(0)

        loadingDialog.setCornerRadius(16)
        loadingDialog.setImageSize(200)
        loadingDialog.setImagePadding(10)
        loadingDialog.setAnimationProperty("rotationY")
        loadingDialog.setAnimationDuration(600)

        loadingDialog.setRotationFrom(0F)
        loadingDialog.setRotationTo(180F)
        loadingDialog.setAlphaFrom(0F)
        loadingDialog.setAlphaTo(1F)

        this.loadingDialog = loadingDialog
    }

    private fun replaceFragment(fragment: BaseFragment, tag: String) {
        val transaction = supportFragmentManager.beginTransaction()
        // Each screen pushes a back-stack entry named by the tag, so Back returns to the previous
        // fragment. The fragment itself is added without a tag.
        transaction.replace(R.id.game_container, fragment)
        transaction.addToBackStack(tag)
        transaction.commit()
    }

    private fun hasGameFragment(): Boolean {
        // Only the first fragment the manager lists is checked.
        val fragment = supportFragmentManager.fragments.firstOrNull()
        return fragment is GamePlayerFragment && fragment.isGameInProgress()
    }

    fun showScoreLevel(gameLevel: GameLevelDto) {
        val binding = binding

        binding.gamePlayerToolbar.setBackgroundResource(R.color.game_toolbar_background_color)
        setupToolbarLayout(binding, binding.gamePlayerScoreToolbarCl)

        // The target score becomes the bar maximum. For example, a target of 1500 gives a bar from
        // 0 to 1500, with the score text reset to "0".
        val scoreFinish = gameLevel.targetScore.toInt()

        binding.gamePlayerScoreTargetTv.text = GameFormatter.formatScore(scoreFinish)
        binding.gamePlayerScoreTv.text = "0"

        binding.gamePlayerScoreProgressBar.progress = 0
        binding.gamePlayerScoreProgressBar.max = scoreFinish
    }

    fun showPlayerLevel(progress: Int) {
        val binding = binding

        binding.gamePlayerToolbar.setBackgroundResource(R.color.game_toolbar_background_color)
        setupToolbarLayout(binding, binding.gamePlayerLevelsToolbarCl)

        val currentLevel = LevelProgress.currentLevel()
        // The bar maximum and the text denominator both come from LevelProgress.maxProgress, so
        // the text and the bar agree.
        val progressFinish = LevelProgress.maxProgress()

        binding.gamePlayerLevelTv.text = currentLevel.toString()
        binding.gamePlayerLevelProgressTv.text = GameFormatter.formatProgress(progress, progressFinish)

        binding.gamePlayerLevelProgressBar.progress = progress
        binding.gamePlayerLevelProgressBar.max = progressFinish
    }

    fun showFinishedPlayerToolbar() {
        val binding = binding

        binding.gamePlayerToolbar.setBackgroundResource(R.color.game_player_toolbar_level_finished_background)
        setupToolbarLayout(binding, binding.gamePlayerFinishedToolbarCl)
    }

    private fun setupToolbarLayout(binding: ActivityGameBinding, layout: ConstraintLayout) {
        // Subtracting the chosen layout leaves the other two. For example, passing the levels
        // layout hides the score and finished layouts plus the base toolbar, and then shows the
        // player toolbar with the levels layout.
        val viewsToRemove = listOf(
            binding.gamePlayerScoreToolbarCl,
            binding.gamePlayerLevelsToolbarCl,
            binding.gamePlayerFinishedToolbarCl
        ) - layout

        val viewsToHide = viewsToRemove + binding.gameBaseToolbar

        viewsToHide.goneAll()
        listOf<ViewGroup>(binding.gamePlayerToolbar, layout).visibleAll()

        // Detaches the base toolbar as the action bar. The player toolbar's own back button, wired
        // below, handles navigation instead.
        setSupportActionBar(null)

        binding.gamePlayerBackButton.setOnClickListener { view ->
            onToolbarNavigationClick(this, view)
        }
    }

    fun openGamePlayer(game: GamesMissionDto) {
        // The portrait lock stays until restoreOrientationIfIdle sees an empty back stack.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        replaceFragment(GamePlayerFragment.newInstance(game.id), "GAME_PLAYER")
    }

    fun openGameTop() {
        // Restores the base toolbar before leaving the player screens, because the back-stack
        // listener only does so when the stack is empty.
        setupToolbars(binding)

        Analytics.logEvent("Open game top")
        replaceFragment(GameTopFragment.newInstance(), "GAME_TOP")
    }

    fun updateProgress(progress: Int) {
        val binding = binding
        val scoreProgressBar = binding.gamePlayerScoreProgressBar

        // Clamps the bar but not the text. For example, with max 1000 and progress 1200 the bar
        // shows 1000 and the text shows "1200". The else-if condition is simply the complement of
        // the first test.
        if (progress >= scoreProgressBar.max) {
            scoreProgressBar.progress = scoreProgressBar.max
        } else if (scoreProgressBar.max > progress) {
            scoreProgressBar.progress = progress
        }

        binding.gamePlayerScoreTv.text = progress.toString()
    }

    fun cancelGame(gameId: Int) {
        launchRequest {
            GamesRepository.cancelGame(gameId)
        }
    }

    fun showLoadingDialog() {
        launchOnUi {
            // Comparing with false means a null dialog is skipped, and a dialog that is already
            // added is not shown twice.
            if (loadingDialog?.isAdded == false) {
                loadingDialog?.show(fragmentManager, "")
            }
        }
    }

    fun dismissLoadingDialog() {
        launchOnUi {
            // The safe call makes this do nothing when no dialog exists.
            loadingDialog?.dismiss()
        }
    }

}
