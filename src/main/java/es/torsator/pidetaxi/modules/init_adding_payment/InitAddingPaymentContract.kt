package es.torsator.pidetaxi.modules.init_adding_payment

import es.torsator.pidetaxi.base.BaseView
import es.torsator.pidetaxi.entities.InitAddPayPalResponse

/**
 * Contrato de inicio del proceso de añadir medio de pago
 */
interface InitAddingPaymentContract {

    /**
     * Presentador
     */
    interface Presenter {
        /**
         * Inicializar el proceso de añadir medio de pago
         *
         * @param paymentMethod tipo de medio de pago
         */
        fun initAddPayment(paymentMethod: String)

        /**
         * Inicializar el proceso de añadir medio de pago de PayPal
         *
         * @param paymentMethod tipo de medio de pago
         */
        fun initAddPayPalPayment(paymentMethod: String)
    }

    /**
     * Vista
     */
    interface View : BaseView {
        /**
         * Proceso de añadir medio de pago inicializado
         */
        fun onInitAddPaymentSuccess() {

        }

        /**
         * Proceso de añadir medio de pago de PayPal inicializado
         *
         * @param initAddPayPalResponse información de pago de pay pal
         */
        fun onInitAddPaymentSuccess(initAddPayPalResponse: InitAddPayPalResponse) {

        }
    }
}
