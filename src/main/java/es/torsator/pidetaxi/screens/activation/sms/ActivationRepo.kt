package es.torsator.pidetaxi.screens.activation.sms

import es.torsator.pidetaxi.base.BaseRepo
import es.torsator.pidetaxi.base.ResultListener
import es.torsator.pidetaxi.entities.ActivateSmsRequest
import es.torsator.pidetaxi.entities.BaseResponse
import es.torsator.pidetaxi.entities.LoginResponse
import es.torsator.pidetaxi.network.manager.UserApiManager

/**
 * Account activation: the SMS code check, and the resend of the code or e-mail (used by both
 * activation screens).
 */
class ActivationRepo : BaseRepo() {

    fun activate(activateSmsRequest: ActivateSmsRequest, resultListener: ResultListener<LoginResponse>) {
        loadNetwork(UserApiManager.activate(activateSmsRequest), ActivateResponseCallback(resultListener))
    }

    fun resendActivationCode(email: String, resultListener: ResultListener<BaseResponse>) {
        loadNetwork(UserApiManager.resendActivationCode(email), ResendActivationCodeResponseCallback(resultListener))
    }
}
