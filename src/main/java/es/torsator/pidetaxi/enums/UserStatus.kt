/*
 * A numeric account status: IN_ACTIVE is 0 and ACTIVE is 1.
 */
package es.torsator.pidetaxi.enums

enum class UserStatus(val value: Int) {
    IN_ACTIVE(0),
    ACTIVE(1);
}
