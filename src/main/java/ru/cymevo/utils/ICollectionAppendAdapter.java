/*
 * A single-method sink that takes entities one at a time through add.
 */
package ru.cymevo.utils;

public interface ICollectionAppendAdapter<Entity> { void add(Entity entity); }
