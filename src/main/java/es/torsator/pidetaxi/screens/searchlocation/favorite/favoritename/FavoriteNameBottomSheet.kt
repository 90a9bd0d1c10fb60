/*
 * Shows a bottom sheet that asks for a name for a favorite address and hands the name back to the
 * host. newInstance stores the address, the current name and an action type in the fragment
 * arguments. onCreate reads the action type, and onViewCreated fills the views from the arguments
 * and wires the two buttons. On confirm, a non-empty name and the action type go to the host, but
 * only if the host context implements the listener; that reference is captured in onAttach and
 * cleared in onDetach.
 */
package es.torsator.pidetaxi.screens.searchlocation.favorite.favoritename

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
import es.torsator.pidetaxi.screens.searchlocation.favorite.favoritename.listener.OnFavoriteNameEnteredListener

class FavoriteNameBottomSheet : BottomSheetDialogFragment() {

    companion object {
        const val ARG_ADDRESS_NAME = "addressName"
        const val ARG_FAVORITE_NAME = "favoriteName"
        const val ARG_ACTION_TYPE = "actionType"

        /**
         * Values go into the arguments bundle rather than fields, so they are still there when the
         * fragment is recreated from saved state.
         */
        fun newInstance(addressName: String, favoriteName: String, actionType: String): FavoriteNameBottomSheet {
            val fragment = FavoriteNameBottomSheet()
            val args = Bundle()
            args.putString(ARG_ADDRESS_NAME, addressName)
            args.putString(ARG_FAVORITE_NAME, favoriteName)
            args.putString(ARG_ACTION_TYPE, actionType)
            fragment.arguments = args
            return fragment
        }
    }

    private var onFavoriteNameEnteredListener: OnFavoriteNameEnteredListener? = null

    private var actionType: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle only takes effect before the dialog is built, which is why it sits in onCreate.
        setStyle(STYLE_NO_TITLE, R.style.BottomSheet)
        // Read once here; it picks the button label in initView and is passed back unchanged with
        // the entered name.
        actionType = arguments?.getString(ARG_ACTION_TYPE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottom_sheet_favorite_name, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initView looks views up through requireView, so it has to run here, after the view
        // exists.
        initView()

        requireView().findViewById<Button>(R.id.cancelBtn).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<Button>(R.id.addFavoriteBtn).setOnClickListener {
            val et = requireView().findViewById<EditText>(R.id.favoriteNameEt)
            val name = et.text.toString()
            // An empty field keeps the sheet open, but the text is not trimmed, so a name of
            // spaces is accepted.
            if (name.isNotEmpty()) {
                // If the host did not implement the listener, this call is skipped and the sheet
                // still dismisses.
                onFavoriteNameEnteredListener?.onFavoriteNameEntered(name, actionType!!)
                dismiss()
            }
        }
    }

    private fun initView() {
        arguments?.getString(ARG_ADDRESS_NAME)?.let {
            // The address is inserted into the formatted string resource as its single argument.
            requireView().findViewById<PideTaxiTextView>(R.id.favoriteAddressTv).text = String.format(getString(R.string.format_add_favorite_name), it)
        }
        arguments?.getString(ARG_FAVORITE_NAME)?.let {
            // An empty stored name leaves the field as the layout defines it.
            if (it.isNotEmpty()) {
                requireView().findViewById<EditText>(R.id.favoriteNameEt).setText(it)
            }
        }
        // Any other action type keeps the button text from the layout.
        when (actionType) {
            "actionCreateFavorite" -> {
                requireView().findViewById<Button>(R.id.addFavoriteBtn).text = getString(R.string.add_favorite)
            }
            "actionUpdateFavorite" -> {
                requireView().findViewById<Button>(R.id.addFavoriteBtn).text = getString(R.string.edit_favorite)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only the attaching context is checked; otherwise the listener stays null and
        // confirmations go nowhere.
        if (context is OnFavoriteNameEnteredListener) {
            this.onFavoriteNameEnteredListener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the reference stops the fragment from holding on to the host after detach.
        onFavoriteNameEnteredListener = null
    }
}
