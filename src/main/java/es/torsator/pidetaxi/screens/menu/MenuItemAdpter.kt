/*
 * Adapter whose row count tracks the current menuList size and whose rows use the item_menu layout
 * through BaseAdapter.
 */
package es.torsator.pidetaxi.screens.menu

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseAdapter
import es.torsator.pidetaxi.base.BaseViewHolder
import es.torsator.pidetaxi.entities.MenuEntity

class MenuItemAdpter(var menuList: ArrayList<MenuEntity>) : BaseAdapter(R.layout.item_menu){

    override fun getItemCount(): Int {
        return menuList.size
    }

    override fun onBindViewHolder(viewHolder: BaseViewHolder, position: Int) {
    }
}
