package es.torsator.pidetaxi.utils.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Patterns
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseAdapter
import es.torsator.pidetaxi.utils.ImageLoader
import es.torsator.pidetaxi.utils.views.collapse as collapseView
import es.torsator.pidetaxi.utils.views.expand as expandView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import java.util.regex.Pattern

fun Context.getWindowManager() = getSystemService(Context.WINDOW_SERVICE) as WindowManager

fun Context.getDisplaySize(): Point {
    val point = Point()
    getWindowManager().defaultDisplay.getSize(point)
    return point
}

/**
 * Write the layout resource and get inflate view
 */
fun Context.inflate(layout: Int) =
    LayoutInflater.from(this).inflate(layout, null, false)

/**
 * Write the layout resource, ViewGroup and its attachedToRoot and get inflate view
 */
fun Context.inflate(layout: Int, root: ViewGroup, attachedToRoot: Boolean) =
    LayoutInflater.from(this).inflate(layout, root, attachedToRoot)

fun Context.easyToast(message : String){
    Toast.makeText(this,message, Toast.LENGTH_LONG).show()
}

fun Context.toMB(sizeInKB : Float) = Math.round(sizeInKB/1024 * 10).toFloat() / 10

fun Context.isConnected() : Boolean{
    val conMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // A null active network counts as disconnected.
    val activeNetwork: NetworkInfo? = conMgr.activeNetworkInfo
    return activeNetwork?.isConnected == true
}

fun View.visible(){
    visibility = View.VISIBLE
}

fun View.collapse() {
    collapseView(this)
}

fun View.expand() {
    expandView(this)
}

fun View.invisible(){
    visibility = View.INVISIBLE
}

fun View.gone(){
    visibility = View.GONE
}

/**
 * Generates a Java overload without placeholder, which then passes 0.
 */
@JvmOverloads
fun ImageView.load(imageURL: String, placeHolder: Int = 0) {
    ImageLoader.load(imageURL, placeHolder, this)
}

fun EditText.getString() : String {
    return this.text.toString()
}

/**
 * Runs a FragmentTransaction, then calls commit().
 */
inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> FragmentTransaction) {
    beginTransaction().func().commit()
}

/**
 * Hides the soft keyboard input.
 */
fun FragmentActivity.hideKeyboard() {
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(window.decorView.windowToken, 0)
}

/**
 * Starts the next activity.
 */
fun FragmentActivity.navigateTo(screen: Class<out Activity>) {
    startActivity(Intent(this, screen))
}

/**
 * Starts the activity and finish current activity.
 */
fun FragmentActivity.navigateAndFinish(screen: Class<out Activity>) {
    startActivity(Intent(this, screen))
    // Runs before finish() so the window token still belongs to a live window.
    hideKeyboard()
    finish()
}

/**
 * In Activity,Adds a fragment to current view.<br></br>
 * Accepts fragment's instance and layout id.<br></br>
 */
fun AppCompatActivity.addFragment(fragment : Fragment, frameId : Int){
    // commit() throws IllegalStateException if called after the activity has saved its state.
    supportFragmentManager.beginTransaction().add(frameId,fragment).commit()
}

/**
 * In Activity,Replaces a fragment to current view.<br></br>
 * Accepts fragment's instance and layout id.<br></br>
 */
fun AppCompatActivity.replaceFragment(fragment : Fragment, frameId : Int){
    supportFragmentManager.beginTransaction().replace(frameId,fragment).commit()
}

/**
 * Formats the time elapsed since the given moment as day, month and time.
 */
fun AppCompatActivity.remainingTimeAndDate(timeInMilliSeconds : Long): String{
    val elapsedTime = System.currentTimeMillis() - timeInMilliSeconds

    // elapsedTime is formatted in UTC with the 24-hour field, so the hours show as they elapsed.
    val format = SimpleDateFormat("dd MMMM HH:mm")
    format.timeZone = TimeZone.getTimeZone("UTC")
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = elapsedTime
    return format.format(calendar.time)
}

fun Fragment.hideKeyboard() {
    val context = this.context
    // Does nothing when the host is not an AppCompatActivity or the fragment is detached.
    if(context is AppCompatActivity)
        context.hideKeyboard()
}

fun Fragment.navigateTo(screen: Class<out Activity>) {
    startActivity(Intent(context, screen))
}

/**
 * The fragment must be attached to an Activity, or the cast throws.
 */
fun Fragment.navigateAndFinish(screen: Class<out Activity>) {
    startActivity(Intent(context, screen))
    hideKeyboard()
    (context as Activity).finish()
}

fun BaseAdapter.remainingTime(timeInMilliSeconds : Long): String{
    val elapsedTime = System.currentTimeMillis() - timeInMilliSeconds

    // Read in UTC with the 24-hour field, so the elapsed time shows as it is.
    val format = SimpleDateFormat("HH:mm:ss")
    format.timeZone = TimeZone.getTimeZone("UTC")
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = elapsedTime
    return format.format(calendar.time)
}

fun BaseAdapter.remainingTimeAndDate(timeInMilliSeconds : Long): String{
    val elapsedTime = System.currentTimeMillis() - timeInMilliSeconds

    val format = SimpleDateFormat("dd MMMM HH:mm")
    format.timeZone = TimeZone.getTimeZone("UTC")
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = elapsedTime
    return format.format(calendar.time)
}



/**
 * Returns true if the string is valid email address.
 */
val String.isValidEmail : Boolean get() = Patterns.EMAIL_ADDRESS.matcher(this).matches()

/**
 * Returns true if the string is valid PIN.
 */
val String.isValidPIN : Boolean get(){
    if(length > 0){
        return try{
            this.toDouble()
            true
        }catch (e : NumberFormatException){
            false
        }
    }
    return false
}

/**
 * Returns true if the string is valid mobile number.
 */
val String.isValidMobileNumber : Boolean get() = Pattern.compile("^[0-9]{5,15}$").matcher(this).matches()

/**
 * Returns true if the string is valid password.
 */
val String.isValidPassword : Boolean get() = Pattern.compile("^((?=.*[a-z])(?=.*[A-Z]).{8,})$").matcher(this).matches()

/**
 * Returns true if the string is valid First or Last Name.
 */
val String.isValidName : Boolean get() = this.length > 2 && this.length < 255 && this.trim().isNotEmpty()

/**
 * Returns true if the string contains only alphabetical characters or space.
 */
val String.isValidCharacters : Boolean get() = Pattern.compile("^[A-Za-zÀ-ÿ ]+$").matcher(this).matches()

/**
 * General Validation
 */
fun EditText.validator(errorText :String, type : ValidationType, validationResult: (Boolean, String) -> Unit) {
    // An empty field gets the error and skips the type check. Either way the callback receives
    // whether the text is valid, and the raw text.
    val string = this.text.toString()
    if(string.isEmpty()){
        this.error = errorText
        validationResult(false,string)
    }else{
        // This when is an expression, so every ValidationType constant needs a branch here or the
        // file won't compile.
        val bool = when(type){
            ValidationType.TEXT -> string.isValidName
            ValidationType.PASSWORD -> string.isValidPassword
            ValidationType.PHONE -> string.isValidMobileNumber
            ValidationType.EMAIL -> string.isValidEmail
        }
        if(bool)
            this.error = null
        else
            this.error = errorText

        validationResult(bool,string)
    }

}

fun AppCompatButton.disable(){
    this.apply {
        setTextColor(ContextCompat.getColor(this.context, R.color.darkGrey))
        setBackgroundResource(R.drawable.bg_btn_disabled)
        isEnabled = false
        isClickable = false
    }
}

fun AppCompatButton.enable(){
    this.apply {
        setTextColor(ContextCompat.getColor(this.context, R.color.color_on_primary))
        setBackgroundResource(R.drawable.bg_btn)
        isEnabled = true
        isClickable = true
    }
}

fun EditText.disable(){
    this.apply {
        isEnabled = false
        isClickable = false
        isFocusable = false
    }
}

fun Context.dp(dp: Float): Int =
    (dp * resources.displayMetrics.density).toInt()

fun Context.sp(sp: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, this.resources.displayMetrics).toInt()

fun Context.displayWidth(): Int =
    getDisplaySize().x

fun Context.displayHeight(): Int =
    getDisplaySize().y

/**
 * Uses the default time zone and locale; the pattern follows SimpleDateFormat rules.
 */
fun getDate (milliSeconds: Long, dateFormat: String): String {
    // Create a DateFormatter object for displaying date in specified format.
    val formatter = SimpleDateFormat(dateFormat)

    // Create a calendar object that will convert the date and time value in milliseconds to date.
    val calendar: Calendar = Calendar.getInstance()
    calendar.timeInMillis = milliSeconds
    return formatter.format(calendar.time)
}

fun TextView.NAIfEmpty(){
    if(text.isBlank())
        text =""
}

/**
 * Always reports a connection.
 */
fun Context.isNetworkConnected() : Boolean{
    return true
}
