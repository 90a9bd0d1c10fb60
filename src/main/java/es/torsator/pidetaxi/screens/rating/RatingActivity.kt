/*
 * Lets the user rate a finished trip's driver with stars and optional notes, and sends the rating
 * through RatingPresenter. onCreate reads tripId and driverName from the bundle and stores them
 * through the presenter before wiring the buttons. Skipping, or a successful rating, clears the
 * stored data and calls finishAll with a MainActivity intent. Back is ignored, so those are the
 * only exits shown.
 */
package es.torsator.pidetaxi.screens.rating

import android.content.Intent
import android.os.Bundle
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.entities.RateRequest
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.screens.main.MainActivity
import es.torsator.pidetaxi.utils.extensions.hideKeyboard
import kotlinx.android.synthetic.main.activity_rating.*

class RatingActivity : BaseActivity<RatingContract.View, RatingPresenter>(),
    RatingContract.View {

    override var mPresenter: RatingPresenter = RatingPresenter()

    private var tripId: String? = null
    private var driverName: String? = null

    override var toolbarType: ToolbarType = ToolbarType.NONE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        tripId = bundle?.getString("tripId")
        driverName = bundle?.getString("driverName")

        // Both values are passed even when absent from the bundle, so the presenter may receive
        // nulls.
        saveTripData()

        initViews()

        submitBtn.setOnClickListener {
            hideKeyboard()
            rateTrip()
        }

        skipTv.setOnClickListener {
            clearRatingData()
            finishAll(Intent(this, MainActivity::class.java))
        }
    }

    private fun initViews() {
        if (driverName != null && driverName!!.isNotEmpty()) {
            driverNameTv.text = driverName
        }
    }

    private fun saveTripData() {
        mPresenter.saveTripData(tripId, driverName)
    }

    private fun rateTrip() {
        // toInt truncates, so a 2.5-star rating becomes 2 and then falls under the feedback
        // requirement.
        val rateValue = ratingBar.rating.toInt()

        if (rateValue >= 1) {
            // Ratings of 1 or 2 need non-blank feedback. For example, 2 stars with only spaces in
            // the field shows the dialog and returns, while 3 or more stars send without any
            // feedback.
            if (rateValue < 3) {
                val feedback = feedbackEt.text.toString()
                if (feedback.trim().isEmpty()) {
                    showDialog(getString(R.string.msg_should_write_feedback))
                    return
                }
            }
            // notes comes from the untrimmed text and is left unset only when the field is
            // completely empty.
            val feedback = feedbackEt.text.toString()

            RateRequest().apply {
                stars = rateValue
                if (feedback.isNotEmpty()) notes = feedback
                // With a null tripId no request is made and no message is shown.
                tripId?.let { id ->
                    mPresenter.rateTrip(
                        id,
                        this
                    )
                }
            }
        } else showDialog(getString(R.string.msg_should_rate))

    }

    private fun clearRatingData() {
        mPresenter.clearRatingData()
    }

    override fun getContentLayout() = R.layout.activity_rating

    override fun onBackPressed() {
        //  Empty not to go back
    }

    // Clears the stored trip data before leaving, matching the skip path.
    override fun onRateTripSuccess() {
        clearRatingData()
        finishAll(Intent(this, MainActivity::class.java))
    }
}
