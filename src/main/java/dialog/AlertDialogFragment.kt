/*
 * Shows a custom alert as a fragment placed into a container view, with a Builder that gathers
 * title, message, buttons, content and flags into DialogParams and passes them to the fragment
 * through callbacks. build() stores a configure lambda, and onCreate runs it to fill listeners
 * before letting an event handler fill a second ViewCallbacks set. onCreateView inflates the
 * layout, binds the view fields, applies the params through listeners.createAction, and then runs
 * the handler's createAction. The view-setting methods need onCreateView to have run first, since
 * they touch lateinit views.
 */
package dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.R
import app.R.layout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import logging.Logger

class AlertDialogFragment : Fragment() {

    /**
     * Stays 0 unless the builder was given a request code.
     */
    var requestCode = 0

    private var mFragmentManager: FragmentManager? = null

    /**
     * Bound in onCreateView; calling setTitle, setMessage, configureOk or the other view methods
     * before then throws UninitializedPropertyAccessException.
     */
    internal lateinit var titleTextView: TextView
    internal lateinit var messageTextView: TextView
    internal lateinit var okButton: Button
    internal lateinit var cancelButton: Button
    internal lateinit var content: LinearLayout

    /**
     * Invoked once in onCreate with listeners; the builder uses it to install the actions that
     * apply its params.
     */
    var configure: (ViewCallbacks) -> Unit = {}

    /**
     * Actions installed by configure; at each stage they run ahead of callbacks.
     */
    private var listeners = ViewCallbacks()

    /**
     * Actions the onEvent handler fills in; its createAction runs last in onCreateView.
     */
    private var callbacks = ViewCallbacks()
    /**
     * Does nothing by default; the builder's event handler replaces it before onCreate invokes it.
     */
    var onEvent: (ViewCallbacks, AlertDialogFragment) -> Unit =
            { vcl, fragment -> }

    /**
     * Read when the shadow is clicked, so a later change still counts there, but the v500 listener
     * is only attached if this is true when onCreateView runs.
     */
    var isCancelable = true

    fun setFragmentManager(mFragmentManager: FragmentManager?) {
        this.mFragmentManager = mFragmentManager
    }

    /**
     * Also makes the message view visible, so setting a message is enough to show it.
     */
    fun setMessage(mMessage: CharSequence) {
        messageTextView.setText(mMessage)
        messageTextView.visibility = View.VISIBLE
    }

    /**
     * Shows the cancel button; a null callback makes clicks do nothing, and a null text keeps the
     * layout's label.
     */
    fun configureCancel(text: CharSequence?, callback: ((AlertDialogFragment) -> Unit)?) {
        cancelButton.visibility = View.VISIBLE
        cancelButton.setOnClickListener {
            callback?.invoke(this@AlertDialogFragment)
        }
        if (text != null) {
            cancelButton.setText(text)
        }
    }

    /**
     * Same rules as configureCancel, applied to the OK button; a second call replaces the click
     * listener.
     */
    fun configureOk(text: CharSequence?, callback: ((AlertDialogFragment) -> Unit)?) {
        okButton.visibility = View.VISIBLE
        okButton.setOnClickListener {
            callback?.invoke(this@AlertDialogFragment)
        }
        if (text != null) {
            okButton.setText(text)
        }
    }

    fun setTitle(mTitle: CharSequence) {
        titleTextView.setText(mTitle)
    }

    /**
     * Inflated without a parent, so layout params from the resource's root are not applied;
     * full-width, wrap-height params are set instead before the view is appended to content.
     */
    fun addContentLayout(@LayoutRes layoutRes: Int) {
        val view = layoutInflater.inflate(layoutRes, null)
        view.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        content.addView(view)
    }

    /**
     * Appended after any earlier content; the view must not already have a parent, or addView
     * throws.
     */
    fun addContentView(view: View) {
        view.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        content.addView(view)
    }

    /**
     * Replaces whatever fragment is in the container with id parent, tagged with ALERT_DIALOG_TAG;
     * a parent of -1 shows nothing.
     */
    fun showIn(parent: Int) {
        Logger.log("show: parent $parent")
        Logger.log("show: mFragmentManager ${mFragmentManager == null}")
        if (parent == -1) {
            return
        }
        try {
            // With no fragment manager the chain is skipped silently; commit errors, such as
            // committing after state is saved, are printed and reported instead of thrown.
            mFragmentManager
                    ?.beginTransaction()
                    ?.replace(parent, this@AlertDialogFragment, ALERT_DIALOG_TAG)
                    ?.commit()
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }

    }

    /**
     * Uses commitAllowingStateLoss so removal also works after state is saved; without a manager
     * it does nothing, and exceptions are only printed.
     */
    fun dismiss() {
        try {
            mFragmentManager
                    ?.beginTransaction()
                    ?.remove(this@AlertDialogFragment)
                    ?.commitAllowingStateLoss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configure.invoke(listeners)
        // Runs before any view exists, so the initAction set by build() can only swap in the
        // builder's event handler here; onEvent is therefore replaced before it is invoked below.
        listeners.initAction.invoke()

        // The handler may set callbacks.initAction, which runs on the next line, and
        // callbacks.createAction, which waits for onCreateView.
        onEvent.invoke(callbacks, this@AlertDialogFragment)
        callbacks.initAction()
        Logger.log("onCreate")
    }


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(layout.dialog_fragment, container, false)

        titleTextView = view.findViewById(R.id.title)
        messageTextView = view.findViewById(R.id.message)
        okButton = view.findViewById(R.id.ok_button)
        cancelButton = view.findViewById(R.id.cancel_button)
        content = view.findViewById(R.id.content)
        // Dismisses on click only while isCancelable is true at click time.
        view.findViewById<View>(R.id.shadow)
                .setOnClickListener { if (isCancelable) dismiss() }
        listeners.createAction.invoke(view)
        // Checked after the builder's params are applied, so their cancelable flag counts
        if (isCancelable) {
            view.findViewById<View>(R.id.v500)
                    .setOnClickListener { dismiss() }
        }
        // Runs after the params are applied, so handler code sees the title, buttons and content
        // already set.
        callbacks.createAction.invoke(view)
        Logger.log("onCreateView")

        return view
    }

    /**
     * Only collects settings into params; no fragment is touched until build().
     */
    class Builder(context: Context) {
        val params = DialogParams()
                .also { it.context = context }

        fun setCancelable(cancelable: Boolean): Builder {
            params.cancelable = cancelable
            return this
        }

        fun setOnEvent(event: (ViewCallbacks, AlertDialogFragment) -> Unit): Builder {
            params.eventHandler = event
            return this
        }

        fun setFragmentManager(fragmentManager: FragmentManager): Builder {
            params.fm = fragmentManager
            return this
        }

        fun setMessage(message: CharSequence): Builder {
            params.message = message
            return this
        }

        fun setRequestCode(requestCode: Int): Builder {
            params.requestCode = requestCode
            return this
        }

        fun setOkButton(
                text: CharSequence? = null,
                onClickListener: (AlertDialogFragment) -> Unit
        ): Builder {
            params.okListener = onClickListener
            params.okText = text
            return this
        }

        fun setCancelButton(
                text: CharSequence? = null,
                onClickListener: (AlertDialogFragment) -> Unit
        ): Builder {
            params.cancelListener = onClickListener
            params.cancelText = text
            return this
        }

        fun setTitleRes(@StringRes titleRes: Int): Builder {
            // Resolved to a string right away through the builder's context; a later call replaces
            // it.
            params.title = params.context?.getString(titleRes)
            return this
        }

        fun setContentLayoutRes(@LayoutRes contentLayoutRes: Int): Builder {
            // Clears any content view so that only this layout is added.
            params.contentLayoutRes = contentLayoutRes
            params.contentView = null
            return this
        }

        fun build(): AlertDialogFragment {
            val dialog = AlertDialogFragment()
            dialog.setFragmentManager(params.fm)
            // The same handler is assigned again by applyEvents in onCreate.
            params.eventHandler?.let {
                dialog.onEvent = it
            }
            // The params reach the dialog only once its views exist
            dialog.configure = {
                it.createAction = {
                    params.applyTo(dialog)
                }
                it.initAction = {
                    params.applyEvents(dialog)
                }
            }
            return dialog
        }

        /**
         * Builds and shows in one step; keep the returned dialog to call dismiss later.
         */
        fun show(parent: Int): AlertDialogFragment {
            val dialog = build()
            dialog.showIn(parent)
            return dialog
        }
    }

    /**
     * Holds the two hooks the fragment invokes: initAction during onCreate and createAction with
     * the inflated root during onCreateView.
     */
    class ViewCallbacks {
        var createAction: (View) -> Unit = {}
        var initAction: () -> Unit = {}
        private var cancelAction: () -> Unit = {}
        private var showAction: () -> Unit = {}
        private var hideAction: () -> Unit = {}
    }

    class DialogParams {
        var context: Context? = null

        var title: CharSequence? = null
        var message: CharSequence? = null

        var okText: CharSequence? = null
        var okListener: ((AlertDialogFragment) -> Unit)? = null

        var cancelText: CharSequence? = null
        var cancelListener: ((AlertDialogFragment) -> Unit)? = null

        var cancelable = true

        var contentLayoutRes: Int? = null
        var contentView: View? = null

        var eventHandler: ((ViewCallbacks, AlertDialogFragment) -> Unit)? = null

        var requestCode: Int? = null

        var fm: FragmentManager? = null

        /**
         * Called from onCreateView after the views are bound; only values that were set are
         * applied, so unset fields keep the layout's defaults.
         */
        fun applyTo(dialog: AlertDialogFragment) {
            if (title != null) {
                dialog.setTitle(title!!)
            }
            if (message != null) {
                dialog.setMessage(message!!)
            }
            contentLayoutRes?.let {
                dialog.addContentLayout(it)
            }
            contentView?.let {
                dialog.addContentView(it)
            }
            requestCode?.let {
                dialog.requestCode = it
            }

            // Always copied, so a builder that never called setCancelable produces a cancelable
            // dialog.
            dialog.isCancelable = cancelable

            fm?.let {
                dialog.setFragmentManager(it)
            }

            // A button is shown when either its text or its listener was given; for example,
            // setOkButton(onClickListener = f) shows OK with the layout's label.
            if (okText != null || okListener != null) {
                dialog.configureOk(text = okText, callback = okListener)
            }
            if (cancelText != null || cancelListener != null) {
                dialog.configureCancel(text = cancelText, callback = cancelListener)
            }
        }

        /**
         * Runs in onCreate before onEvent is invoked, so the builder's handler is the one that
         * gets called.
         */
        fun applyEvents(dialog: AlertDialogFragment) {
            eventHandler?.let { dialog.onEvent = it }
        }
    }

    companion object {
        private const val ALERT_DIALOG_TAG = "flexible_alert_dialog"
    }

}
