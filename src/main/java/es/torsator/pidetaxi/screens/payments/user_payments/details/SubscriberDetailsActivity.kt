/*
 * Shows one subscriber account's details read-only: onCreate sets the toolbar title and then fills
 * the views from a JSON string passed under the key "subscriberAccount" in the launching bundle.
 */
package es.torsator.pidetaxi.screens.payments.user_payments.details

import android.os.Bundle

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.utils.JSONUtils
import kotlinx.android.synthetic.main.activity_subscriber_details.*

class SubscriberDetailsActivity: BaseActivity<SubscriberDetailsContract.View, SubscriberDetailsPresenter>(),
        SubscriberDetailsContract.View {

    override var mPresenter: SubscriberDetailsPresenter = SubscriberDetailsPresenter()

    override var toolbarType: ToolbarType = ToolbarType.NORMAL

    override fun getContentLayout(): Int = R.layout.activity_subscriber_details

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setToolbarTitle(R.string.title_subscriber_details)
        updateView()
    }

    private fun updateView(){

        // The bundle must carry the account as JSON under this key before the activity starts; if
        // the key is absent, the non-null assertion throws here.
        val subscriberDataAccount: SubscriberDataAccount = JSONUtils.fromJson(bundle?.getString("subscriberAccount")!!)
        // A null email is shown as an empty string.
        subscriberEmailTv.text = subscriberDataAccount.email ?: ""
        subscriberIdTv.text = subscriberDataAccount.subscriberId
        subscriberUserIdTv.text = subscriberDataAccount.subscriberUserId
        pinEt.setText(subscriberDataAccount.password)
        // The PIN is only displayed here: the field is disabled and its cursor hidden.
        pinEt.isEnabled = false
        pinEt.isCursorVisible = false
    }
}
