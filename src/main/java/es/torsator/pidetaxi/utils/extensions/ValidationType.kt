/*
 * Selects which string check EditText.validator applies to a field's non-empty text.
 */
package es.torsator.pidetaxi.utils.extensions

enum class ValidationType {
    /**
     * PHONE accepts 5 to 15 digits; TEXT requires 3 to 254 characters.
     */
    TEXT,PASSWORD,PHONE,EMAIL
}
