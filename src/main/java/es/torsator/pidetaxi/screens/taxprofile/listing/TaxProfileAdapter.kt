/*
 * Binds a mutable list of TaxData to rows that show the tax ID and business name. A row tap is
 * sent to the listener as "actionDetails" and a delete-icon tap as "actionDelete". The delete tap
 * also remembers its item, so that deleteTaxData can remove it later once the deletion is
 * confirmed.
 */
package es.torsator.pidetaxi.screens.taxprofile.listing

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseAdapter
import es.torsator.pidetaxi.base.BaseViewHolder
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.entities.TaxData
import kotlinx.android.synthetic.main.item_tax_profile.view.*

class TaxProfileAdapter(var taxDataList: MutableList<TaxData>, var onActionListener: OnActionListener<TaxData>) : BaseAdapter(R.layout.item_tax_profile){

    // Set only by a delete-icon tap, so calling deleteTaxData before any such tap throws because
    // this lateinit is still uninitialized.
    private lateinit var taxDataToBeDeleted: TaxData

    override fun getItemCount() = taxDataList.size

    override fun onBindViewHolder(viewHolder: BaseViewHolder, position: Int) {
        val taxData = taxDataList[position]
        viewHolder.itemView.nifTv.text = taxData.taxId
        viewHolder.itemView.businessNameTv.text = taxData.businessName
        viewHolder.itemView.setOnClickListener {
            onActionListener.onAction(taxData, "actionDetails")
        }
        viewHolder.itemView.deleteIv.setOnClickListener {
            taxDataToBeDeleted = taxData
            onActionListener.onAction(taxData, "actionDelete")
        }
    }

    fun deleteTaxData(){
        // remove matches by equals and drops only the first equal entry; if nothing matches, the
        // list is left unchanged but is still redrawn.
        taxDataList.remove(taxDataToBeDeleted)
        notifyDataSetChanged()
    }

}
