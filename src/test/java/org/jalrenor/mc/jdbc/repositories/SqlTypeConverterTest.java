/*
 * Unit tests for SqlTypeConverter's static helpers that move values between Java and column form.
 * They cover strings to encrypted text, booleans to integers, dates and times to longs, and
 * strings to bytes. Every helper is expected to pass null through unchanged.
 */
package org.jalrenor.mc.jdbc.repositories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

class SqlTypeConverterTest {

    @Test
    void encryptsValuesAtRestWithTheMasterKey() {
        // The non-ASCII input checks that the round trip keeps multi-byte characters intact.
        String encrypted = SqlTypeConverter.toEncrypted("pässword");

        assertNotEquals("pässword", encrypted);
        assertTrue(SqlTypeConverter.isEncrypted(encrypted));
        assertFalse(SqlTypeConverter.isEncrypted("pässword"));
        assertEquals("pässword", SqlTypeConverter.parseEncrypted(encrypted));
        // Parsing text that is not encrypted returns it unchanged, so a column can hold plain or
        // encrypted values.
        assertEquals("plain", SqlTypeConverter.parseEncrypted("plain"));
        // Encrypting a value that is already encrypted returns it unchanged, so it is never
        // encrypted twice.
        assertEquals(encrypted, SqlTypeConverter.toEncrypted(encrypted));
        // Encrypting the same text twice gives different output, so compare by parsing, not by
        // ciphertext.
        assertNotEquals(encrypted, SqlTypeConverter.toEncrypted("pässword"));
    }

    @Test
    void passesNullThroughEveryConverter() {
        assertNull(SqlTypeConverter.toEncrypted(null));
        assertNull(SqlTypeConverter.parseEncrypted(null));
        assertFalse(SqlTypeConverter.isEncrypted(null));
        assertNull(SqlTypeConverter.parseBoolean(null));
        assertNull(SqlTypeConverter.toInteger(null));
        assertNull(SqlTypeConverter.toBytes(null));
        assertNull(SqlTypeConverter.parseByteArray(null));
        assertNull(SqlTypeConverter.parseDate(null));
        assertNull(SqlTypeConverter.parseDateTime(null));
        assertNull(SqlTypeConverter.parseZonedDateTime(null));
        assertNull(SqlTypeConverter.toLong((LocalDate) null));
        assertNull(SqlTypeConverter.toLong((LocalDateTime) null));
        assertNull(SqlTypeConverter.toLong((ZonedDateTime) null));
    }

    @Test
    void convertsBooleansTimesAndBytes() {
        assertTrue(SqlTypeConverter.parseBoolean(1));
        assertFalse(SqlTypeConverter.parseBoolean(0));
        // Only 1 reads as true; 2 reads as false, not as an error.
        assertFalse(SqlTypeConverter.parseBoolean(2));
        assertEquals(1, SqlTypeConverter.toInteger(true));
        assertEquals(0, SqlTypeConverter.toInteger(false));

        LocalDate date = LocalDate.of(2027, 3, 31);
        LocalDateTime dateTime = LocalDateTime.of(2027, 3, 31, 14, 5, 6, 789_000_000);
        ZonedDateTime zoned = ZonedDateTime.of(dateTime, ZoneId.of("Asia/Tokyo"));
        // Each time type round-trips through a long, and the LocalDateTime case keeps its
        // milliseconds.
        assertEquals(date, SqlTypeConverter.parseDate(SqlTypeConverter.toLong(date)));
        assertEquals(dateTime, SqlTypeConverter.parseDateTime(SqlTypeConverter.toLong(dateTime)));
        // The zoned value is compared by instant only, since the long form need not keep the zone.
        assertEquals(zoned.toInstant(), SqlTypeConverter.parseZonedDateTime(SqlTypeConverter.toLong(zoned)).toInstant());

        // Non-ASCII and multi-byte characters survive the string-to-bytes round trip.
        assertEquals("Zürich 東京", SqlTypeConverter.parseByteArray(SqlTypeConverter.toBytes("Zürich 東京")));
    }
}
