/*
 * Turns ISO date, time and instant strings from report JSON into English display text, and returns
 * the raw input whenever it cannot be parsed.
 */
package com.tcc.staff.data

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object ReportDates {
    fun date(value: String) = runCatching { LocalDate.parse(value).format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH)) }.getOrDefault(value)
    fun recent(date: String, time: String) = date(date) + " • " + runCatching { LocalTime.parse(time).format(DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH)) }.getOrDefault(time)
    /**
     * Blank input shows a dash, and instants are shown in the device's default time zone.
     */
    fun instant(value: String) = if (value.isBlank()) "—" else runCatching { Instant.parse(value).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd MMM yyyy, hh:mm a", Locale.ENGLISH)) }.getOrDefault(value)
}
