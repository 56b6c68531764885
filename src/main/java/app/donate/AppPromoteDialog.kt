package app.donate

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import app.ads2.AppAdsManager
import app.binding.ItemListBinding
import logging.Logger
import app.remoteconfig.RemoteConfigManager
import app.resources.R
import com.bravolor.mainmodel.helper.AppUtils
import com.bravolor.mainmodel.helper.AppPromote.AppPromote
import com.bravolor.mainmodel.helper.admanagment.AppObject
import com.google.gson.Gson
import wordle.keyboard.DateHelper

class AppPromoteDialog : DialogFragment() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Without arguments the type falls back to 1 (start). With arguments but no "type" key, it is
    // 0 (exit).
    type = arguments?.getInt(ARG_TYPE, 0) ?: 1
  }

  private var type = 0

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val context = requireContext()
    val promote = Gson().fromJson(RemoteConfigManager.getRemoteConfig(context).getString(CONFIG_KEY), AppPromote::class.java)
    // Type 0 reads the exit config and any other value reads the start config, matching loadApps.
    val config = if (type == 0) promote.exit else promote.start

    val uid = config?.uid ?: "0"

    binding = ItemListBinding.inflate(layoutInflater)

    binding.closeButton.setOnClickListener {
      dismiss()
    }

    binding.cancelButton.setOnClickListener {
      dismiss()
    }

    binding.exitButton.setOnClickListener {
      activity?.finish()
    }

    // The exit-app row is hidden for the start prompt and shown for every other type.
    binding.exitLayout.visibility = if (type == 1) {
      View.GONE
    } else {
      View.VISIBLE
    }

    // An empty list still builds a dialog. Callers are expected to check shouldShow first.
    val apps = loadApps(context, type) ?: arrayListOf()

    val adapter = AppListAdapter(apps, context)

    // Counts displays per config uid per day. For example, uid "7" on day 9000 uses key
    // "app_promote_7_9000", so the count starts again at 0 each new day or when the uid changes.
    var count = AppUtils.getIntValue(context, ("app_promote_${uid}_" + DateHelper().getDaysSince2000()), 0)
    AppUtils.setIntPreference(context, ("app_promote_${uid}_" + DateHelper().getDaysSince2000()), count + 1)

    binding.recyclerView.setHasFixedSize(true)
    val manager = LinearLayoutManager(activity)
    binding.recyclerView.setLayoutManager(manager)
    binding.recyclerView.setAdapter(adapter)

    val dialog = Dialog(requireActivity())
    dialog.requestWindowFeature(STYLE_NO_TITLE)
    val view: View = binding.root
    dialog.setContentView(view)
    dialog.setCanceledOnTouchOutside(true)
    val window = dialog.window!!
    window.attributes.windowAnimations = R.style.DialogScaleAnimation
    window.setBackgroundDrawable(ColorDrawable(0x00000000))

    window.setLayout(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    )

    return dialog
  }

  lateinit var binding: ItemListBinding

  /**
   * Loads the promoted apps for the given type and filters them according to the app promote settings.
   * Priority: apps list first, then fallback to featured apps if the apps list is null and showFeatured is set.
   */
  companion object {
    private const val ARG_TYPE = "type"
    private const val CONFIG_KEY = "app_promote"

    fun newInstance(type: Int): AppPromoteDialog {
      val fragment = AppPromoteDialog()
      val args = Bundle()
      args.putInt(ARG_TYPE, type)
      fragment.arguments = args
      return fragment
    }

    fun shouldShow(context: Context, type: Int): Boolean {
      Logger.log("apppromote: shouldShow")
      return loadApps(context, type) != null
    }

    /**
     * Returns null, never an empty list, whenever nothing should be shown. That covers a null
     * context, missing or unparsable config, a disabled status, a daily cap that has been
     * exceeded, and no matching apps. shouldShow relies on this null.
     */
    fun loadApps(context: Context?, type: Int): List<AppObject>? {
      if (context == null) {
        return null
      }
      val promote = Gson().fromJson(RemoteConfigManager.getRemoteConfig(context).getString(CONFIG_KEY), AppPromote::class.java)
      if (promote == null) {
        return null
      }

      val config = if (type == 0) {
        promote.exit
      } else {
        promote.start
      }
      // A null status counts as disabled.
      if (config?.status != true) {
        return null
      }
      Logger.log("robin: showTime 1: " + config.showTime)

      // A showTime of zero or less means there is no daily cap.
      val showCount = config.showTime?.takeIf { it.toInt() > 0 }
      if (showCount != null) {
        val requiredCount = showCount.toInt()
        val currentCount = AppUtils.getIntValue(
          context,
          "app_promote_${config.uid ?: "0"}_${DateHelper().getDaysSince2000()}",
          0
        )

        Logger.log("robin: show count 2: $currentCount app_promote_${config.uid ?: "0"}_${DateHelper().getDaysSince2000()}")
        // The count rises on each dialog creation. With showTime 2, stored counts 0 and 1 pass, so
        // two displays are allowed per day.
        if (currentCount >= requiredCount) {
          return null
        }
      }

      val allApps = AppAdsManager.getInstance(context).appList

      // A non-null apps list takes precedence, even when it matches nothing. In that case
      // showFeatured is never consulted.
      val appsList = config.apps
      // First priority: If apps list is set, filter and return
      if (appsList != null) {
        // Filter apps that match the package IDs or URLs in the list
        val filtered = allApps.filter { appObject ->
          appsList.contains(appObject.packageId) || appsList.contains(appObject.url)
        }

        // Return filtered list if not empty
        return filtered.takeIf { it.isNotEmpty() }
      }

      // Fallback: If apps list is null and showFeatured is true, filter featured apps
      if (config.showFeatured == true) {
        // Filter featured apps
        val featured = allApps.filter { it.isFeatured == true }

        // Return featured list if not empty
        return featured.takeIf { it.isNotEmpty() }
      }

      // If both apps and showFeatured are null/false, return null
      return null
    }
  }
}
