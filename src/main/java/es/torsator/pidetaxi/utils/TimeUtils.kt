package es.torsator.pidetaxi.utils

object TimeUtils {

    /**
     * Whole minutes, rounded up, so a trip under a minute shows as 1.
     */
    fun convertTimeInSecsToMinutes(sec: Int): Int {
        return (sec + 59) / 60
    }
}
