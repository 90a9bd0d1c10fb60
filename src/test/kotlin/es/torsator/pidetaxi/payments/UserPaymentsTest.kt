/*
 * Exercises the signed-in user's payment-methods screen and the screen for picking a method to
 * add, against account data held in Store. setUp puts one card, one PayPal entry and one active
 * subscriber id on u1, and open() waits until each of the three lists reports one row before a
 * test acts on it. The tests delete entries through confirmation dialogs and check both the lists
 * and the stored account. They also check that deletion is refused for methods that stored trips
 * reference. One test checks that rebinding a row clears the selection mark in three payment-sheet
 * adapters, and the last checks that each app method row starts its matching add screen.
 */
package es.torsator.pidetaxi.payments

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.StandIn
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.entities.AppSettingsResponse
import es.torsator.pidetaxi.entities.CreditCardInfo
import es.torsator.pidetaxi.entities.PayPalInfo
import es.torsator.pidetaxi.entities.SubscriberDataAccount
import es.torsator.pidetaxi.network.manager.AppSettingsApiManager
import es.torsator.pidetaxi.payments.Ui.row
import es.torsator.pidetaxi.screens.paymentmethods.adapters.CreditCardPaymentMethodsAdapter
import es.torsator.pidetaxi.screens.paymentmethods.adapters.PayPalPaymentMethodsAdapter
import es.torsator.pidetaxi.screens.paymentmethods.adapters.SubscriberAccountsPaymentMethodsAdapter
import es.torsator.pidetaxi.screens.payments.app_payment_methods.listing.AppPaymentMethodsActivity
import es.torsator.pidetaxi.screens.payments.creditcard.add.AddCreditCardActivity
import es.torsator.pidetaxi.screens.payments.paypal.add.AddPayPalActivity
import es.torsator.pidetaxi.screens.payments.user_payments.details.SubscriberDetailsActivity
import es.torsator.pidetaxi.screens.payments.user_payments.listing.UserPaymentsActivity
import es.torsator.pidetaxi.screens.payments.utils.PaymentUtils
import es.torsator.pidetaxi.screens.subscriber.activate.ActivateSubscriberAccountActivity
import es.torsator.pidetaxi.storage.LocalStorage
import es.torsator.pidetaxi.stubs.server.Store
import es.torsator.pidetaxi.stubs.server.json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** My payment methods (listing, deletes, subscriber details) and choosing a method to add. */
@RunWith(RobolectricTestRunner::class)
class UserPaymentsTest {
    /**
     * Application context, used for expected strings and for the throwaway RecyclerView in the
     * adapter test.
     */
    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandIn.start()
        // Sign-in comes before the entries below are appended to u1.
        StandIn.signIn()
        // added after the user was stored: the screen's user refresh brings the PayPal and subscriber accounts
        Store.account("u1").apply {
            // The card's stored last-digits value is what the refusal message quotes in the in-use
            // test.
            cards += json("id" to "cc1", "type" to "creditCard", "name" to "Ana",
                "data" to json("cardBrand" to "VISA", "cardNumberLastThreeDigits" to "111", "userId" to "1", "userToken" to "t", "expirationDate" to "12/30"))
            cards += json("id" to "pp1", "type" to "payPal", "name" to "PayPal",
                "data" to json("payer" to json("payerInfo" to json("email" to "ana@paypal.test"))))
            // s1 is the subscriber id that trip t2 in the in-use test points at through
            // subscriberConfig.
            activeSubscriberIds += "s1"
        }
    }

    @After
    fun tearDown() = StandIn.stop()

    /**
     * Looks up one of the screen's lists by id; only RecyclerView ids are passed in.
     */
    private fun UserPaymentsActivity.list(id: Int) = findViewById<RecyclerView>(id)

    /**
     * Returns -1 while a list has no adapter, so the waits in open() stay false instead of failing
     * until an adapter is set.
     */
    private fun UserPaymentsActivity.count(id: Int) = list(id).adapter?.itemCount ?: -1

    /**
     * Creates the screen and blocks until each of the three lists holds exactly one item, meaning
     * the card, PayPal and subscriber data have all arrived.
     */
    private fun open() = Robolectric.buildActivity(UserPaymentsActivity::class.java).setup().get().also { a ->
        StandIn.waitFor { a.count(R.id.creditCardsRv) == 1 && a.count(R.id.payPalRv) == 1 && a.count(R.id.subscriberRv) == 1 }
    }

    @Test
    fun listsEveryMethodAndDeletesOnlyTheConfirmedOne() {
        val screen = open()
        // The view with id creditCardTypeTv is expected to show the cash label rather than
        // anything taken from the stored card.
        assertEquals(ctx.getString(R.string.cash), screen.findViewById<TextView>(R.id.creditCardTypeTv).text.toString())
        // The PayPal row shows the email nested at data.payer.payerInfo.email in the stored entry.
        assertEquals("ana@paypal.test", screen.list(R.id.payPalRv).row(0).findViewById<TextView>(R.id.payPalEmailTv).text.toString())

        // the subscriber row opens its details
        screen.list(R.id.subscriberRv).row(0).performClick()
        // The expected subscriber id is not set anywhere in this test, so it comes from the
        // backend's subscriber record for s1.
        val details = Ui.next(SubscriberDetailsActivity::class.java)
        assertEquals("ACME-001", details.findViewById<TextView>(R.id.subscriberIdTv).text.toString())

        // a card's delete is tapped but kept; then the PayPal account is removed: the card stays
        screen.list(R.id.creditCardsRv).row(0).findViewById<ImageView>(R.id.deleteIv).performClick()
        // On this dialog the positive button keeps the item; the negative button removes it, as
        // the PayPal step below shows.
        Ui.answer(ctx.getString(R.string.msg_are_you_sure_to_remove), DialogInterface.BUTTON_POSITIVE)
        screen.list(R.id.payPalRv).row(0).findViewById<ImageView>(R.id.deleteIv).performClick()
        Ui.answer(ctx.getString(R.string.msg_are_you_sure_to_remove), DialogInterface.BUTTON_NEGATIVE)
        // After the removal, a second dialog reports it and names the PayPal email; answer waits
        // for that dialog and presses its positive button.
        Ui.answer(ctx.getString(R.string.msg_paypal_removed_successfully, "ana@paypal.test"))
        assertEquals(1, screen.count(R.id.creditCardsRv))
        assertEquals(0, screen.count(R.id.payPalRv))
        // Only cc1 remains in the stored cards, so the removal reached the backend and touched
        // only the PayPal entry.
        assertEquals(listOf("cc1"), Store.account("u1").cards.map { it.get("id").asString })

        // Subscriber rows use a delete icon with its own id, deleteSubIv.
        screen.list(R.id.subscriberRv).row(0).findViewById<ImageView>(R.id.deleteSubIv).performClick()
        Ui.answer(ctx.getString(R.string.msg_are_you_sure_to_remove), DialogInterface.BUTTON_NEGATIVE)
        // The success message names the subscriber's holder, a name that comes from the backend's
        // subscriber record.
        Ui.answer(ctx.getString(R.string.msg_subscriber_removed_successfully, "Ana Garcia"))
        assertEquals(0, screen.count(R.id.subscriberRv))
        assertTrue(Store.account("u1").activeSubscriberIds.isEmpty())
        // Removing the subscriber leaves the card list as it was.
        assertEquals(1, screen.count(R.id.creditCardsRv))
    }

    @Test
    fun aCardOrCorporateAccountInUseByATripIsKept() {
        // Trip t1 names cc1 as its unpaid payment, and t2 names s1 in subscriberConfig; both carry
        // status 100, and deleting either method is expected to be refused.
        Store.trips["t1"] = json("id" to "t1", "userId" to "u1", "paymentId" to "cc1", "paid" to false, "status" to 100)
        Store.trips["t2"] = json("id" to "t2", "userId" to "u1", "subscriberConfig" to json("id" to "s1"), "status" to 100)
        val screen = open()
        screen.list(R.id.creditCardsRv).row(0).findViewById<ImageView>(R.id.deleteIv).performClick()
        Ui.answer(ctx.getString(R.string.msg_are_you_sure_to_remove), DialogInterface.BUTTON_NEGATIVE)
        // The refusal text is built from the credit-card sentence and the card's stored last
        // digits, 111.
        Ui.answer(ctx.getString(R.string.error_payment_method_body, ctx.getString(R.string.error_sentence_credit_card), "111"))
        assertEquals(1, screen.count(R.id.creditCardsRv))
        // Both stored entries remain, the card and the PayPal one.
        assertEquals(2, Store.account("u1").cards.size)

        screen.list(R.id.subscriberRv).row(0).findViewById<ImageView>(R.id.deleteSubIv).performClick()
        Ui.answer(ctx.getString(R.string.msg_are_you_sure_to_remove), DialogInterface.BUTTON_NEGATIVE)
        // The subscriber refusal names the account by a name from the backend's subscriber record,
        // not by its id.
        Ui.answer(ctx.getString(R.string.error_payment_method_body, ctx.getString(R.string.error_sentence_subscriber_account), "Acme Consulting"))
        assertEquals(1, screen.count(R.id.subscriberRv))
        // The active ids are unchanged after the refused delete.
        assertEquals(listOf("s1"), Store.account("u1").activeSubscriberIds.toList())
    }

    @Test
    fun aPaymentSheetRowReusedForAnotherMethodLosesTheSelectionMark() {
        // A listener that ignores every action; the test only looks at how rows are bound.
        fun <T> none() = object : OnActionListener<T> { override fun onAction(data: T, actionType: String) = Unit }
        // Each adapter's third argument is the currently selected method, which matches item 0.
        val cards = listOf(CreditCardInfo().apply { id = "cc1" }, CreditCardInfo().apply { id = "cc2" })
        // The two accounts share subscriberId and differ only in subscriberUserId; the expected
        // unmarking of row 1 shows the adapter compares more than subscriberId.
        val accounts = listOf(SubscriberDataAccount(subscriberId = "S", subscriberUserId = "1"), SubscriberDataAccount(subscriberId = "S", subscriberUserId = "2"))
        listOf(CreditCardPaymentMethodsAdapter(cards, none(), cards[0]),
            PayPalPaymentMethodsAdapter(listOf(PayPalInfo("pp1"), PayPalInfo("pp2")), none(), PayPalInfo("pp1")),
            SubscriberAccountsPaymentMethodsAdapter(accounts, none(), accounts[0])).forEach { adapter ->
            val holder = adapter.createViewHolder(RecyclerView(ctx).apply { layoutManager = LinearLayoutManager(ctx) }, 0)
            // The mark is looked up once on the holder, so both binds below are checked on the
            // same view object.
            val mark = holder.itemView.findViewById<View>(R.id.selectedPaymentMethodIconIv)
            adapter.bindViewHolder(holder, 0)
            assertEquals(View.VISIBLE, mark.visibility)
            adapter.bindViewHolder(holder, 1) // the same row view, scrolled onto the other method
            // INVISIBLE rather than GONE is expected, so the reused row keeps its size.
            assertEquals(View.INVISIBLE, mark.visibility)
        }
    }

    @Test
    fun theAppsMethodsOpenTheirAddScreens() {
        // The app settings are fetched from the backend and saved locally before the screen is
        // created.
        LocalStorage.saveAppSettings(AppSettingsApiManager.getAppSettings().blockingFirst().entity!!)
        // The map's insertion order is the expected row order; a null value marks a method whose
        // row starts nothing.
        val expected = mapOf("creditCard" to AddCreditCardActivity::class.java, "payPal" to AddPayPalActivity::class.java,
            "creditCardInTaxi" to null, "subscriber" to ActivateSubscriberAccountActivity::class.java)
        val screen = Robolectric.buildActivity(AppPaymentMethodsActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.appPaymentsRv)
        assertEquals(expected.size, list.adapter!!.itemCount) // cash is left out: nothing to add for it
        var lastStarted: Intent? = null
        expected.entries.forEachIndexed { i, (method, type) ->
            val row = list.row(i)
            assertEquals(ctx.getString(PaymentUtils.getPaymentTextResId(method)), row.findViewById<TextView>(R.id.appPaymentMethodTv).text.toString())
            row.performClick()
            // nextStartedActivity removes the intent it returns, so each click is judged on its
            // own, and null means this click started nothing.
            val started = shadowOf(screen).nextStartedActivity
            // a method without an add screen (credit card in the taxi) opens nothing
            if (type == null) assertNull(started) else assertEquals(type.name, started.component!!.className)
            // Keeps the last intent actually started, so its result can be delivered after the
            // loop.
            started?.let { lastStarted = it }
        }
        // coming back from an add screen closes this one
        shadowOf(screen).receiveResult(lastStarted, Activity.RESULT_OK, null)
        // The RESULT_OK delivered for the last add screen started finishes this screen.
        assertTrue(screen.isFinishing)
    }
}
