/*
 * Presents a bottom sheet where the user ticks preferences from a JSON list and types notes, then
 * hands both to the host activity. newInstance packs the JSON strings and notes into the
 * arguments, and onViewCreated reads them back with Gson, builds a PreferencesAdapter and ticks
 * any earlier selection. The result reaches the host only if it implements OnPreferencesSelection,
 * which is captured in onAttach and cleared in onDetach.
 */
package es.torsator.pidetaxi.screens.preferences

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.entities.Preference
import es.torsator.pidetaxi.screens.payments.utils.PaymentType
import es.torsator.pidetaxi.utils.extensions.visible
import kotlinx.android.synthetic.main.bottom_sheet_preferences.*
import kotlinx.android.synthetic.main.bottom_sheet_preferences.view.*

class PreferencesBottomSheet: BottomSheetDialogFragment() {

    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var preferencesAdapter: PreferencesAdapter
    // Set only when the host activity implements the interface; otherwise it stays null and the
    // continue button just dismisses the sheet.
    private var onPreferencesSelection: OnPreferencesSelection? = null
    private var preferences: List<Preference> = arrayListOf()
    private var selectedPreferences: List<Preference>? = null
    private var notes: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.BottomSheet)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottom_sheet_preferences, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initPreferences must run before initAdapter, because the adapter is built from the
        // preferences and selection that initPreferences parses.
        initListener(view)
        initPreferences()
        initAdapter()
        requireView().continueBtn.setOnClickListener {
            selectedPreferences = preferencesAdapter.selectedPreferences
            onPreferencesSelection?.onPreferencesSelected(selectedPreferences, notesEt.text.toString().trim())
            dismiss()
        }
    }

    private fun initListener(view: View) {

        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val dialog = dialog as BottomSheetDialog
                val bottomSheet = dialog.findViewById<View>(R.id.design_bottom_sheet)!!
                val behavior = BottomSheetBehavior.from(bottomSheet)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                // With a zero peek height the sheet has no half-open resting state, so dragging it
                // down ends in STATE_COLLAPSED and the callback below dismisses the dialog.
                behavior.peekHeight = 0
                behavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {

                    override fun onSlide(bottomSheet: View, dy: Float) {

                    }

                    override fun onStateChanged(bottomSheet: View, newState: Int) {

                        if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                            view.viewTreeObserver.removeOnGlobalLayoutListener {}
                            dismiss()
                        }
                    }
                })
            }
        })
    }

    private fun initPreferences() {
        val preferencesString = arguments?.getString("preferences")
        val selectedPreferencesString = arguments?.getString("selectedPreferences")
        notes = arguments?.getString("notes")

        // A notes value of "0" leaves the field as inflated instead of showing that text.
        if (notes != "0") {
            requireView().notesEt.setText(notes)
        }
        preferencesString?.let {
            // A null result from Gson falls back to an empty list, so preferences stays non-null
            // for the adapter.
            preferences = Gson().fromJson<List<Preference>>(
                it,
                object : TypeToken<List<Preference>>() {}.type
            ) ?: arrayListOf()
        }

        selectedPreferencesString?.let {
            // Left null when the argument is absent; initAdapter then ticks nothing and leaves the
            // hint views as laid out.
            selectedPreferences = Gson().fromJson<List<Preference>>(
                it,
                object : TypeToken<List<Preference>>() {}.type
            )
        }
    }

    private fun initAdapter() {
        linearLayoutManager = LinearLayoutManager(activity)
        // Entries whose name matches the CREDIT_IN_TAXI payment type are not shown as rows.
        preferencesAdapter = PreferencesAdapter(preferences.filter {
            it.name != PaymentType.CREDIT_IN_TAXI.type
        })

        requireView().preferencesRv.apply {
            layoutManager = linearLayoutManager
            adapter = preferencesAdapter
        }

        if (selectedPreferences != null) {
            // Copies the earlier selection into the adapter so that matching rows bind as ticked;
            // selectOptionsTv and hintTv are made visible only in this case.
            preferencesAdapter.selectedPreferences.addAll(selectedPreferences!!)
            selectOptionsTv.visible()
            hintTv.visible()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnPreferencesSelection) onPreferencesSelection = context
    }

    override fun onDetach() {
        super.onDetach()
        onPreferencesSelection = null
    }

    companion object {

        /**
         * selectedPrefsString and notes may be null; initPreferences reads all three values back
         * from these same keys.
         */
        fun newInstance(
            prefsString: String,
            selectedPrefsString: String?,
            notes:String?
        ): PreferencesBottomSheet {

            val sheet = PreferencesBottomSheet()

            val preferencesArgs = Bundle().apply {
                putString("preferences", prefsString)
                putString("selectedPreferences", selectedPrefsString)
                putString("notes", notes)
            }
            sheet.arguments = preferencesArgs
            return sheet
        }
    }
}
