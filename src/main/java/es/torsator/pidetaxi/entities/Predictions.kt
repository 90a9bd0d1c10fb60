package es.torsator.pidetaxi.entities

/**
 * The Places autocomplete answer.
 */
data class Predictions(
    var predictions: List<PredictedArea>? = null,
    var status: String? = null
)
