package org.jalrenor.mc.jdbc.repositories;

// MapStruct only generates implementation for Mapper class if the abstract class is NOT final
@SuppressWarnings({"java:S1610", "PMD.AbstractClassWithoutAbstractMethod", "BC_IMPOSSIBLE_INSTANCEOF"})
public class SqlExceptionMapperImpl extends SqlExceptionMapper {
}
