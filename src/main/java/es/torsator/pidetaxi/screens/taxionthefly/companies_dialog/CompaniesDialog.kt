package es.torsator.pidetaxi.screens.taxionthefly.companies_dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.entities.Company

/**
 * Lists the companies by name, with the selected one checked; a tap reports the company and closes
 * the list.
 */
class CompaniesDialog(
    private val context: Context,
    private val listener: Listener,
    private val companies: List<Company>,
    private val selectedCompany: Company?
) {
    interface Listener {
        fun onCompanySelected(company: Company)
    }

    fun show() {
        AlertDialog.Builder(context)
            .setTitle(R.string.choose_company)
            .setSingleChoiceItems(companies.map { it.name }.toTypedArray(), companies.indexOf(selectedCompany)) { dialog, which ->
                listener.onCompanySelected(companies[which])
                dialog.dismiss()
            }
            .show()
    }
}
