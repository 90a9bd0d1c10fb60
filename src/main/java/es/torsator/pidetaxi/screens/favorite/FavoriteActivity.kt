/*
 * Screen activity for favorite places: it gives BaseActivity a FavoritePresenter and itself as the
 * FavoriteContract.View, shows layout activity_favorite and asks for no toolbar. Results of
 * creating, updating and deleting a favorite place arrive through its three success callbacks.
 */
package es.torsator.pidetaxi.screens.favorite

import android.os.Bundle

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.entities.FavoritePlace
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.modules.favorite.FavoriteContract
import es.torsator.pidetaxi.modules.favorite.FavoritePresenter

class FavoriteActivity : BaseActivity<FavoriteContract.View, FavoritePresenter>(), FavoriteContract.View {

    override var mPresenter: FavoritePresenter = FavoritePresenter()
    override var toolbarType: ToolbarType = ToolbarType.NONE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun getContentLayout(): Int = R.layout.activity_favorite

    override fun onUpdateFavoriteSuccess() {

    }

    override fun onDeleteFavoriteSuccess() {

    }

    override fun onCreateFavoriteSuccess(favoritePlace: FavoritePlace) {

    }
}
