/*
 * Shows a bottom sheet asking the user to type a street name for either the pickup or the
 * destination address. The address type travels in the fragment arguments set by newInstance, and
 * both the prompt text and the value handed back come from it. The host activity gets the result
 * only if it implements OnStreetNameEnteredListener, which is picked up in onAttach and cleared in
 * onDetach.
 */
package es.torsator.pidetaxi.screens.main

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.customcomponents.views.PideTaxiTextView

class StreetNameBottomSheet : BottomSheetDialogFragment() {

    /**
     * Non-null only while attached to a context that implements the interface; otherwise a
     * submitted name is dropped without notice.
     */
    private var onStreetNameEnteredListener: OnStreetNameEnteredListener? = null

    companion object {
        const val ARG_ADDRESS_TYPE = "addressType"

        /**
         * The add button later reads the type back with !!, so a sheet created without this
         * argument throws when the user submits a name.
         */
        fun newInstance(addressType: String): StreetNameBottomSheet {
            val fragment = StreetNameBottomSheet()
            val args = Bundle()
            args.putString(ARG_ADDRESS_TYPE, addressType)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs in onCreate, before the dialog is built, so that the style applies to it.
        setStyle(STYLE_NO_TITLE, R.style.BottomSheet)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_street_name, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Called here rather than in onCreateView because initView uses requireView, which needs
        // the view already returned.
        initView()

        view.findViewById<Button>(R.id.cancelBtn).setOnClickListener {
            dismiss()
        }

        view.findViewById<Button>(R.id.addStreetName).setOnClickListener {
            val streetName = view.findViewById<EditText>(R.id.streetNameEt).text.toString()
            // An empty field keeps the sheet open with no feedback. Whitespace-only text counts as
            // non-empty and is passed on.
            if (streetName.isNotEmpty()) {
                onStreetNameEnteredListener?.onStreetNameEntered(streetName, arguments?.getString(
                    ARG_ADDRESS_TYPE)!!)
                dismiss()
            }
        }
    }

    // Fills the prompt text with the kind of address being asked for
    private fun initView() {
        arguments?.getString(ARG_ADDRESS_TYPE)?.let {
            // Only these two values change the text; any other type leaves the layout's default
            // prompt in place.
            when (it) {
                "pickupAddress" -> {
                    requireView().findViewById<PideTaxiTextView>(R.id.streetNameTv).text = String.format(
                        getString(R.string.format_please_enter_your_street_name),
                        getString(R.string.pickup))
                }

                "destinationAddress" -> {
                    requireView().findViewById<PideTaxiTextView>(R.id.streetNameTv).text = String.format(
                        getString(R.string.format_please_enter_your_street_name),
                        getString(R.string.destination))
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnStreetNameEnteredListener) {
            onStreetNameEnteredListener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clears the host reference so the fragment does not keep the activity after detaching.
        onStreetNameEnteredListener = null
    }

}
