/*
 * Static conversions between Java values and the forms they are stored in: UTF-8 bytes for text,
 * strings passed through the environment's encryption wrapper, epoch milliseconds for dates and
 * times, and 1/0 integers for booleans. Every method maps null to null, except isEncrypted, which
 * gives false. Local dates and times are read and written in the JVM's default zone, so the same
 * stored value can show a different local time on a machine with another default zone.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Optional;

import javax.annotation.Nullable;

import org.jalrenor.mc.common.security.CryptoHelperAes;
import org.jalrenor.mc.environment.EnvironmentProvider;

@SuppressWarnings({"PMD.LinguisticNaming", "java:S1192"})
public class SqlTypeConverter {
    private static final int TRUE = 1;
    private static final int FALSE = 0;

    private SqlTypeConverter() {
        // private constructor
    }

    public static String parseByteArray(@Nullable byte[] value) {
        if (value != null) {
            return new String(value, StandardCharsets.UTF_8);
        }

        return null;
    }

    public static byte[] toBytes(@Nullable String value) {
        if (value != null) {
            return value.getBytes(StandardCharsets.UTF_8);
        }

        return null;
    }

    // A null value skips the lookup of the environment's encryption wrapper entirely.
    public static String parseEncrypted(@Nullable String value) {
        if (value != null) {
            return CryptoHelperAes.decryptIfNeeded(EnvironmentProvider.getInstance().getEncryptionWrapper(), value);
        }

        return null;
    }

    public static String toEncrypted(@Nullable String value) {
        if (value != null) {
            return CryptoHelperAes.encryptIfNeeded(EnvironmentProvider.getInstance().getEncryptionWrapper(), value);
        }

        return null;
    }

    public static boolean isEncrypted(@Nullable String value) {
        if (value != null) {
            return CryptoHelperAes.isEncrypted(EnvironmentProvider.getInstance().getEncryptionWrapper(), value);
        }

        return false;
    }

    // Goes through parseDateTime, so the day depends on the default zone; e.g. 0 gives 1970-01-01
    // in UTC but 1969-12-31 in a zone behind UTC.
    public static LocalDate parseDate(@Nullable Long epochMillis) {
        return Optional.ofNullable(parseDateTime(epochMillis)).map(LocalDateTime::toLocalDate).orElse(null);
    }

    public static LocalDateTime parseDateTime(@Nullable Long epochMillis) {
        if (epochMillis != null) {
            return LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), getZone());
        }

        return null;
    }

    public static ZonedDateTime parseZonedDateTime(@Nullable Long epochMillis) {
        return Optional.ofNullable(epochMillis)
                .map(Instant::ofEpochMilli)
                .map(instant -> ZonedDateTime.ofInstant(instant, getZone()))
                .orElse(null);
    }

    private static ZoneId getZone() {
        return ZoneId.systemDefault();
    }

    // Uses midnight at the start of the day in the default zone; in UTC, 1970-01-02 gives
    // 86400000.
    public static Long toLong(@Nullable LocalDate localDate) {
        return Optional.ofNullable(localDate).map(LocalDate::atStartOfDay).map(SqlTypeConverter::toLong).orElse(null);
    }

    public static Long toLong(@Nullable LocalDateTime localDateTime) {
        return Optional.ofNullable(localDateTime).map(value -> value.atZone(getZone()).toInstant().toEpochMilli()).orElse(null);
    }

    // A zoned value carries its own offset, so the default zone plays no part here.
    public static Long toLong(@Nullable ZonedDateTime zonedDateTime) {
        return Optional.ofNullable(zonedDateTime).map(value -> value.toInstant().toEpochMilli()).orElse(null);
    }

    // Only 1 counts as true; any other number, such as 2 or -1, gives false.
    public static Boolean parseBoolean(@Nullable Integer value) {
        if (value != null) {
            return (value == TRUE);
        }

        return null;
    }

    public static Integer toInteger(@Nullable Boolean value) {
        if (value != null) {
            return (value ? TRUE : FALSE);
        }

        return null;
    }
}
