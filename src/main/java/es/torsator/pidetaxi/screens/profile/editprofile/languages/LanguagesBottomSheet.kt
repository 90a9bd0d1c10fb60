/*
 * Shows the supported languages in a bottom sheet and hands the tapped one back to a communicator
 * supplied by the caller. newInstance stores the communicator as a Serializable fragment argument,
 * and onCreate reads it back. Each onResume reloads the language list and the current language
 * from LangUtility, then builds a new adapter from those fields. A tap in the adapter reaches
 * onActionListener, which notifies the communicator and then dismisses the sheet.
 */
package es.torsator.pidetaxi.screens.profile.editprofile.languages

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import es.torsator.pidetaxi.BuildConfig
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.entities.Language
import es.torsator.pidetaxi.utils.language.LangUtility
import kotlinx.android.synthetic.main.bottom_sheet_available_languages.view.*
import java.io.Serializable

class LanguagesBottomSheet : BottomSheetDialogFragment() {

    private val languagesPresenter: LanguagesPresenter = LanguagesPresenter()

    private var availableLanguages: ArrayList<Language>? = null

    private var selectedLanguage: String = ""

    private var communicator: LanguagesBottomSheetCommunicator? = null

    /**
     * Extends Serializable because it travels inside the fragment's argument Bundle, so any
     * implementation must be serializable for those arguments to be saved.
     */
    interface LanguagesBottomSheetCommunicator : Serializable {
        fun onLanguageSelected(language: Language)
    }

    companion object {
        const val ARG_LANGUAGES_COMMUNICATOR = "languagesArg"

        fun newInstance(languagesBottomSheetCommunicator: LanguagesBottomSheetCommunicator): LanguagesBottomSheet {
            return LanguagesBottomSheet().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_LANGUAGES_COMMUNICATOR, languagesBottomSheetCommunicator)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheet)
        // The cast is non-nullable, so a sheet created without newInstance throws here when
        // arguments, or the entry under ARG_LANGUAGES_COMMUNICATOR, is missing.
        communicator = arguments?.getSerializable(ARG_LANGUAGES_COMMUNICATOR) as LanguagesBottomSheetCommunicator
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_available_languages, container, false)
    }

    /**
     * Order matters: initAdapter reads availableLanguages and selectedLanguage, so both are loaded
     * first. Because this runs on every resume, the list is rebuilt each time the sheet comes back
     * to the foreground.
     */
    override fun onResume() {
        super.onResume()
        getAllAvailableSupportedLanguages()
        getSelectedLanguage()
        initAdapter()
    }

    private fun getAllAvailableSupportedLanguages() {
        // activity!! requires the fragment to be attached, which holds while onResume runs.
        availableLanguages = LangUtility.getLocalizedLanguage(
            activity!!,
            BuildConfig.TRANSLATION_ARRAY
        )
    }

    private fun getSelectedLanguage() {
        selectedLanguage = LangUtility.getLang()
    }

    private fun initAdapter() {
        // requireView works here because onCreateView has already returned the inflated layout by
        // the time onResume runs.
        requireView().rvLanguages.run {
            layoutManager = LinearLayoutManager(context)
            adapter = LanguagesAdapter(availableLanguages, onActionListener, selectedLanguage)
        }
    }

    /**
     * Although this is declared below initAdapter, the property is set while the fragment is
     * constructed, so it is non-null by the time onResume passes it to the adapter.
     */
    private val onActionListener: OnActionListener<Language> =
        object : OnActionListener<Language> {
            override fun onAction(data: Language, actionType: String) {
                // The communicator hears of the selection before the sheet is dismissed, so each
                // tap delivers one language and then closes the sheet.
                communicator?.onLanguageSelected(data)
                dismiss()
            }
        }
}
