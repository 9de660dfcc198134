package org.jalrenor.mc.jdbc.repositories;

/**
 * A base interface for repositories.
 */
public interface Repository {

}
