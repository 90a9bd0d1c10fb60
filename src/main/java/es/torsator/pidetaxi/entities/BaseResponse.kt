package es.torsator.pidetaxi.entities

/**
 * What every answer of the backend holds; ResponseEntity adds the payload.
 */
open class BaseResponse {
    var code: Int? = null
    var extraData: ExtraData? = null
}
