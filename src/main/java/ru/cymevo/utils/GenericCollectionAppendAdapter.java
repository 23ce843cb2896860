/*
 * Abstract base for append adapters that stores the target collection given at construction and
 * exposes it through getCollection.
 */
package ru.cymevo.utils;

public abstract class GenericCollectionAppendAdapter<Entity, Collection> implements ICollectionAppendAdapter<Entity> {
    private Collection m_collection;

    public GenericCollectionAppendAdapter(Collection collection) {
        m_collection = collection;
    }

    public Collection getCollection() {
        return m_collection;
    }
}
