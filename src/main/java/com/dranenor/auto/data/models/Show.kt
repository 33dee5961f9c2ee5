/*
 * Models a show with mutable fields, a nested set of image strings and a TimeInfo whose timestamp
 * strings are parsed only when asked.
 */
package com.dranenor.auto.data.models

import java.time.Duration
import java.time.ZonedDateTime

class Show(
    var castDays: String?,
    var images: Images?,
    var programmeId: String?,
    var shortDescription: String?,
    var timeInfo: TimeInfo,
    var title: String?
) {

  companion object {
    /**
     * Placeholder with empty image strings and start equal to end at the epoch, so
     * getDurationMilliseconds returns 0.
     */
    fun empty(): Show {
      return Show(
          null,
          Images("", "", "", "", ""),
          null,
          null,
          TimeInfo("0", "1970-01-01T00:00:00Z", "1970-01-01T00:00:00Z"),
          null
      )
    }
  }

  class Images(
      var landscape: String,
      var logo: String,
      var portrait: String,
      var presenter: String,
      var square: String,
  )

  class TimeInfo(
      var duration: String,
      var endTime: String,
      var startTime: String,
  ) {
    fun getStartTimeInstant(): ZonedDateTime {
      return ZonedDateTime.parse(startTime)
    }

    fun getEndTimeInstant(): ZonedDateTime {
      return ZonedDateTime.parse(endTime)
    }

    fun getDurationMilliseconds(): Long {
      // Ignores the duration string and uses the parsed timestamps: 10:00Z to 10:30Z gives
      // 1800000. Ends before starts give negatives, and malformed text throws
      // DateTimeParseException.
      return Duration.between(getStartTimeInstant(), getEndTimeInstant()).toMillis()
    }
  }
}
