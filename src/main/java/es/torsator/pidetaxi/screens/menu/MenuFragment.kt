/*
 * Supplies the fragment_menu layout and a MenuPresener, created when the fragment is constructed,
 * to BaseFragment, typed with MenuContract.View. onViewCreated adds nothing beyond the base
 * behavior.
 */
package es.torsator.pidetaxi.screens.menu

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseFragment

class MenuFragment : BaseFragment<MenuContract.View, MenuPresener>(){

    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var menuAdapter: MenuItemAdpter
    override var mPresenter = MenuPresener()

    override fun getLayout() = R.layout.fragment_menu

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }
}
