/*
 * Kotlin extension and top-level helpers for an Android app: view visibility, resource-id
 * conversions, dialogs and toasts, build-flavor checks, currency plural strings, `**` highlight
 * markup, exception-catching wrappers and bitmap padding. Most resource helpers resolve against
 * IxriTecApplication.context rather than a caller's context, so that context must exist before
 * they run. The spannedText parser feeds setSpannedText on TextView and TextSwitcher. Fragment
 * dialog and toast calls pass through their activity to the Context versions. safeCall logs
 * through Timber and then reports failures with an IxriTecUtil support dialog.
 */
package com.ixritec.common.util

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextSwitcher
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.AnimRes
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.ixritec.common.BuildConfig
import com.ixritec.common.R
import com.ixritec.common.gui.IxriTecApplication
import com.ixritec.common.gui.widget.GldWidgetProvider
import com.ixritec.common.network.models.base.BaseResponse
import timber.log.Timber

/**
 * LazyThreadSafetyMode.NONE drops synchronization, so use this only for values touched from a
 * single thread; concurrent first access may run the initializer more than once.
 */
fun <T> lazyUnsafe(initializer: () -> T): Lazy<T> {
    return lazy(LazyThreadSafetyMode.NONE, initializer)
}

/**
 * The density as the system gives it, e.g. 1.5 or 0.75; asPx and asDp truncate their result to
 * whole pixels or dp.
 */
private val displayDensity get() = Resources.getSystem().displayMetrics.density

/**
 * Each check compares the constant BuildConfig.FLAVOR with one fixed string, so its answer never
 * changes within a build.
 */
fun isFreeFire() = BuildConfig.FLAVOR == "freeFire"
fun isRoblox() = BuildConfig.FLAVOR == "roblox"
fun isDestiny2() = BuildConfig.FLAVOR == "destiny2"
fun isAmongus() = BuildConfig.FLAVOR == "amongus"
fun isApex() = BuildConfig.FLAVOR == "apex"
fun isTf2() = BuildConfig.FLAVOR == "tf2"
fun isMinecraft() = BuildConfig.FLAVOR == "minecraft"
fun isCaliber() = BuildConfig.FLAVOR == "coinsForCaliber"
fun isCrossout() = BuildConfig.FLAVOR == "crossout"
fun isGoldForTanks() = BuildConfig.FLAVOR == "goldForTanks"
fun isGooglePlayCards() = BuildConfig.FLAVOR == "googlePlayCards"
fun isSking() = BuildConfig.FLAVOR == "ixritecFreecards"
fun isPubcodes() = BuildConfig.FLAVOR == "ixritecPubcodes"
fun isPubcodes2() = BuildConfig.FLAVOR == "pubcodes2"
fun isWf() = BuildConfig.FLAVOR == "ixritecWf"
fun isWowsMinekopte() = BuildConfig.FLAVOR == "ixritecWowsMinekopte"
fun isWt() = BuildConfig.FLAVOR == "ixritecWt"
fun isLol() = BuildConfig.FLAVOR == "leagueOfLegends"
fun isLineage() = BuildConfig.FLAVOR == "lineage"
fun isMinekopte() = BuildConfig.FLAVOR == "minekopteWarships"

/**
 * Overlaps isCaliber and isGoldForTanks: it is true whenever either of those is.
 */
fun isGld() = BuildConfig.FLAVOR == "coinsForCaliber"
        || BuildConfig.FLAVOR == "goldForTanks"

/**
 * Applies spannedText with its defaults: bold, the highlight color, and a background span when
 * isCrossout() is true.
 */
fun TextView.setSpannedText(text: String) {
    this.text = text.spannedText()
}

fun TextSwitcher.setSpannedText(text: String) {
    this.setText(text.spannedText())
}

fun View.makeClickable() {
    this.isClickable = true
}

fun View.makeNonClickable() {
    this.isClickable = false
}

/**
 * Default - hide
 */
fun View.showIf(condition: Boolean, invisible: Boolean = false) {
    // A false condition gives GONE, which frees the layout space, unless invisible is set; that
    // gives INVISIBLE, which keeps the space.
    if (condition) this.show()
    else {
        if (invisible) this.invisible() else this.hide()
    }
}

fun View.show() {
    this.visibility = View.VISIBLE
}

fun View.hide() {
    this.visibility = View.GONE
}

/**
 * Only GONE counts here; an INVISIBLE view returns false.
 */
fun View.isHidden() = visibility == View.GONE

fun View.invisible() {
    this.visibility = View.INVISIBLE
}

/**
 * color is a color resource id, not an ARGB value, because it passes through asColor before
 * reaching the filter.
 */
fun ImageView.tint(color: Int, mode: PorterDuff.Mode = PorterDuff.Mode.MULTIPLY) {
    this.setColorFilter(color.asColor(), mode)
}

/**
 * T is inferred at the call site, and the result is null when no descendant has the id.
 */
fun <T : View> View.findChild(id: Int): T? = findViewById(id)

fun View.showToast(message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

fun View.getString(@StringRes id: Int) = context.getString(id)
fun View.getString(@StringRes id: Int, vararg args: Any) = context.getString(id, *args)
// density

fun Int.asPx() = (this * displayDensity).toInt()

/**
 * Divides by density, so 31 px at density 1.5 gives 20.67, truncated to 20.
 */
fun Int.asDp() = (this / displayDensity).toInt()

/**
 * Replaces any existing arguments bundle rather than merging, and returns the same fragment for
 * chaining.
 */
fun <T : Fragment> T.withArgs(vararg params: Pair<String, Any?>): T {
    this.arguments = bundleOf(*params)
    return this
}

/**
 * Reflection needs a public no-argument constructor; without one getConstructor throws
 * NoSuchMethodException.
 */
inline fun <reified T : Fragment> createFragment() = T::class.java.getConstructor().newInstance()

/**
 * An explicit broadcast to GldWidgetProvider with a custom action; requireContext throws if the
 * fragment is not attached.
 */
fun Fragment.updateWidget() {
    val ctx = this.requireContext()
    val intent = Intent(ctx, GldWidgetProvider::class.java).apply {
        action = "gui.widget.DATA_CHANGED"
    }
    ctx.sendBroadcast(intent)
}

/**
 * The activity itself is not used; the broadcast goes out from the application context.
 */
fun Activity.updateWidget() {
    val ctx = IxriTecApplication.context
    val intent = Intent(ctx, GldWidgetProvider::class.java).apply {
        action = "gui.widget.DATA_CHANGED"
    }
    ctx.sendBroadcast(intent)
}

fun Fragment.showDialog(
    message: String,
    title: String? = null,
    negativeCaption: String = R.string.cancel.asString(),
    positiveCaption: String = R.string.ok.asString(),
    onNegativeClick: (() -> Unit)? = null,
    onPositiveClick: () -> Unit = {}
) {
    // Default captions are resolved through the application context each time the function is
    // called.
    requireActivity().showDialog(message, title, negativeCaption, positiveCaption, onNegativeClick, onPositiveClick)
}

fun Fragment.toast(content: Any, length: Int = Toast.LENGTH_SHORT) = requireActivity().toast(content, length)

fun Fragment.hideKeyboard() = requireActivity().hideKeyboard()

fun Context.showDialog(
    message: String,
    title: String? = null,
    negativeCaption: String = R.string.cancel.asString(),
    positiveCaption: String = R.string.ok.asString(),
    onNegativeClick: (() -> Unit)? = null,
    onPositiveClick: () -> Unit = {}
) {
    AlertDialog.Builder(this).apply {
        setMessage(message.getFromHtml())

        title?.let {
            setTitle(it.getFromHtml())
        }
        setPositiveButton(positiveCaption) { _, _ -> onPositiveClick() }
        // The negative button appears only when onNegativeClick is given, so the defaults produce
        // a single-button dialog.
        if (onNegativeClick != null) setNegativeButton(negativeCaption) { _, _ -> onNegativeClick() }
        show()
    }
}

/**
 * An Int is treated as a string resource id, so a plain number cannot be shown this way. Other
 * types throw, and the shown Toast is returned so the caller can cancel it.
 */
fun Context.toast(content: Any, length: Int = Toast.LENGTH_SHORT): Toast {
    val text: CharSequence = when (content) {
        is String -> content
        is CharSequence -> content
        is Int -> getString(content)
        else -> throw IllegalArgumentException("Content must be a String or a String resource id.")
    }

    return Toast.makeText(this, text, length).apply { show() }
}

/**
 * Same rules as Context.toast, but it always uses the application context, so it can be called
 * without an activity.
 */
fun toast(content: Any, length: Int = Toast.LENGTH_SHORT): Toast {
    val text: CharSequence = when (content) {
        is String -> content
        is CharSequence -> content
        is Int -> content.asString()
        else -> throw IllegalArgumentException("Content must be a String or a String resource id.")
    }

    return Toast.makeText(IxriTecApplication.context, text, length).apply {
        show()
    }
}

/**
 * With HIDE_NOT_ALWAYS, a keyboard the user forced open stays visible.
 */
fun Activity.hideKeyboard() {
    (getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
}

/**
 * When root is non-null, LayoutInflater attaches the inflated view to it and returns root, not the
 * new view.
 */
fun @receiver:LayoutRes Int.inflateLayout(ctx: Context = IxriTecApplication.context, root: ViewGroup? = null): View {
    return LayoutInflater.from(ctx).inflate(this, root)
}

/**
 * Loads a new Animation object on every call, so callers can change one instance without affecting
 * others.
 */
fun @receiver:AnimRes Int.asAnim(): Animation = AnimationUtils.loadAnimation(IxriTecApplication.context, this)

fun @receiver:AnimRes Int.asAnim(duration: Long): Animation = this.asAnim().apply {
    this.duration = duration
}

fun @receiver:ColorRes Int.asColor(): Int = ContextCompat.getColor(IxriTecApplication.context, this)

/**
 * ContextCompat may return null here, so callers must handle a missing list.
 */
fun @receiver:ColorRes Int.asColorStateList(): ColorStateList? {
    return ContextCompat.getColorStateList(IxriTecApplication.context, this)
}

fun @receiver:StringRes Int.asString(context: Context = IxriTecApplication.context): String =
    context.resources.getString(this)

/**
 * The text is wrapped in <u> and parsed as HTML, so any markup already in the string is
 * interpreted too.
 */
fun @receiver:StringRes Int.asUnderlinedString(): Spanned =
    "<u>${IxriTecApplication.context.resources.getString(this)}</u>".getFromHtml()

fun @receiver:StringRes Int.asFormattedString(vararg args: Any): String =
    String.format(IxriTecApplication.context.getString(this), *args)

/**
 * A call with no arguments resolves to the asString(context) overload, not this vararg one.
 */
fun @receiver:StringRes Int.asString(vararg args: Any): String =
    IxriTecApplication.context.getString(this, *args)

fun @receiver:DrawableRes
Int.asDrawable(): Drawable? = ContextCompat.getDrawable(IxriTecApplication.context, this)

/**
 * Only the plural form is chosen by quantity; no format arguments are passed, so placeholders in
 * the plural are returned unfilled.
 */
fun @receiver:PluralsRes
Int.asQuantityString(quantity: Int): String =
    IxriTecApplication.context.resources.getQuantityString(this, quantity)

// The same conversions with the id or value as first argument, the form most callers use.
@JvmName("asStringOf") fun asString(@StringRes id: Int, vararg args: Any): String = if (args.isEmpty()) id.asString() else id.asString(*args)
/**
 * The JvmName values keep these top-level functions from colliding on the JVM with the extension
 * versions. For example, asString(Int, vararg) and Int.asString(vararg) both compile to a static
 * method taking an int and an array.
 */
@JvmName("asFormattedStringOf") fun asFormattedString(@StringRes id: Int, vararg args: Any?): String = String.format(id.asString(), *args)
@JvmName("asColorOf") fun asColor(@ColorRes id: Int): Int = id.asColor()
@JvmName("getFromHtmlOf") fun getFromHtml(html: String): Spanned = html.getFromHtml()
@JvmName("fullCurrencyStrOf") fun fullCurrencyStr(count: Int, withDigit: Boolean): String = count.fullCurrencyStr(withDigit)
@JvmName("shortCurrencyStrOf") fun shortCurrencyStr(count: Int, withDigit: Boolean): String = count.shortCurrencyStr(withDigit)

/**
 * The explicit intent is built on the application context and carries no flags.
 */
fun Class<out Activity>.createIntent(): Intent = Intent(IxriTecApplication.context, this)

fun <T> List<T>.safeGet(i: Int): T? {
    // Out-of-range indexes, negative or at least size, give null; with a nullable T, a stored null
    // looks the same.
    return if (i < size && i >= 0) get(i) else null
}

fun Context.isNetworkAvailable(): Boolean {
    var result = false
    getSystemService(Context.CONNECTIVITY_SERVICE)?.let { cmRef ->
        if (cmRef is ConnectivityManager) {
            // False when the service is missing, there is no active network, or it is not
            // connected.
            result = cmRef.activeNetworkInfo?.isConnected ?: false
        }
    }
    return result
}

/**
 * Maps both false and null to null, so a flag can be left out, for example with putIfNotNull.
 */
fun Boolean?.trueOrNull() = if (this == true) true else null

fun Any?.toStringOrNull() = this?.toString()
// common data

fun supportEmail() = R.string.support_email.asString()
fun appName() = R.string.app_name.asString()
fun gameName() = R.string.game_name.asString()
fun gameNameShort() = R.string.game_name_short.asString()
fun userNameType() = R.string.username_type.asString()

/**
 * The count picks the plural form and is also printed; 5 gives "5 " followed by the quantity-5
 * form.
 */
fun Int.fullCurrencyStr(withDigit: Boolean = true): String {
    return if (withDigit)
        String.format(
            "%d %s",
            this,
            IxriTecApplication.context.resources.getQuantityString(R.plurals.game_currency_plural, this)
        )
    else IxriTecApplication.context.resources.getQuantityString(R.plurals.game_currency_plural, this)
}

fun Int.shortCurrencyStr(withDigit: Boolean = true): String {
    return if (withDigit)
        String.format(
            "%d %s",
            this,
            IxriTecApplication.context.resources.getQuantityString(R.plurals.currency_short_plural, this)
        )
    else IxriTecApplication.context.resources.getQuantityString(R.plurals.currency_short_plural, this)
}

fun fullCurrencyTextStr() = R.string.game_currency_text_plural.asString()
fun getButtonCurrencyTextStr() = R.string.get_button_game_currencies_text_plural.asString()
fun menuCurrencyTextStr() = R.string.menu_game_currencies_text_plural.asString()
fun shortCurrencyTextStr() = R.string.currency_short_text_plural.asString()
/**
 * The count 100 only chooses the plural form; the number itself is not included.
 */
fun fullCurrencyStr(): String = 100.fullCurrencyStr(withDigit = false)
fun shortCurrencyStr(): String = 100.shortCurrencyStr(withDigit = false)

fun String.getFromHtml(): Spanned {
    // Newlines become <br> first because HTML parsing would otherwise collapse them into spaces.
    return HtmlCompat.fromHtml(this.replace("\n", "<br>"), HtmlCompat.FROM_HTML_MODE_LEGACY)
}

/**
 * Styles every fragment wrapped in `**` and removes the markers.
 */
fun <T : CharSequence> T.spannedText(
    @ColorRes colorRes: Int = R.color.highlight,
    bold: Boolean = true,
    asLink: Boolean = false,
    useBackgroundSpan: Boolean = isCrossout()
): SpannableStringBuilder {

    // "a **b** c" finds start 4 and end 5 and styles "b". The closing marker at 5..7 is deleted
    // before the opening one at 2..4, so start and end stay valid, and the spans shift to leave "a
    // b c". The search restarts from the beginning each pass, which works only because the markers
    // are removed.
    return SpannableStringBuilder(this).apply {
        while (true) {
            val start = indexOf("**") + 2
            val end = indexOf("**", startIndex = start)
            // start equals 1 only when indexOf returned -1. A lone opening "**" ends the loop and
            // stays in the text.
            if (start != 1 && end != -1) {
                if (bold) setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                if (asLink) setSpan(
                    UnderlineSpan(),
                    start,
                    end,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                // The background span always uses R.color.highlight and ignores colorRes; only the
                // foreground span uses colorRes.
                if (useBackgroundSpan) setSpan(
                    BackgroundColorSpan(R.color.highlight.asColor()),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                else setSpan(
                    ForegroundColorSpan(colorRes.asColor()),
                    start,
                    end,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                delete(end, end + 2)
                delete(start - 2, start)
            } else {
                break
            }
        }
    }
}

fun <K, V> MutableMap<K, V>.putIfNotNull(key: K, value: V?) {
    // A null value leaves any existing entry unchanged rather than removing it.
    if (value != null) this[key] = value
}

/**
 * Inside this package, or where it is imported explicitly, this declaration takes priority over
 * the standard library's to, and it returns the same Pair.
 */
infix fun <A, B> A.to(b: B) = Pair(this, b)

fun Activity.safeStartActivity(intent: Intent) {
    // For example, an ActivityNotFoundException is caught here, logged, and turned into the
    // support dialog.
    safeCall {
        startActivity(intent)
    }
}

fun <T> safeDataCall(operation: () -> T): T? {
    return try {
        operation()
    } catch (t: Exception) {
        Timber.e(t, "Error when safe call!")
        null
    }
}

fun safeCall(func: () -> Unit) {
    try {
        func()
    } catch (e: Exception) {
        Timber.e(e, "Error when safe call!")
        // Every failure shows the same generic support dialog on the application context after
        // logging.
        IxriTecUtil.showErrorSupportDialog(
            IxriTecApplication.context,
            null,
            IxriTecUtil.getErrorMessage(IxriTecApplication.context, null, true),
            null,
            null
        )
    }
}

fun String?.parseErrorBodyAsResponseOrNull(): BaseResponse? {
    return try {
        // Malformed JSON throws inside Gson and is caught, so it gives null.
        IxriTecUtil.gson.fromJson(this, BaseResponse::class.java)
    } catch (e: Exception) {
        null
    }
}

fun Bitmap.addPadding(
    color: Int = Color.TRANSPARENT,
    left: Int = 0,
    top: Int = 0,
    right: Int = 0,
    bottom: Int = 0
): Bitmap {
    // For example, a 100x50 bitmap with left and right of 10 becomes 120x50, and the density is
    // copied so it scales the same way.
    val newBitmap = Bitmap.createBitmap(width + left + right, height + top + bottom, Bitmap.Config.ARGB_8888)
    newBitmap.density = density

    val canvas = Canvas(newBitmap)
    canvas.drawColor(color)

    val paint = Paint()
    // Clearing the inner rectangle keeps the source's transparent pixels transparent, so color
    // fills only the padding.
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    canvas.drawRect(Rect(left, top, newBitmap.width - right, newBitmap.height - bottom), paint)
    canvas.drawBitmap(this, 0f + left, 0f + top, Paint())

    return newBitmap
}
