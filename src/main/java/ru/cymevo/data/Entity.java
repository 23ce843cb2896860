/*
 * Base record with id, creation and update times, and an EntityType code.
 */
package ru.cymevo.data;

@SuppressWarnings("UnusedDeclaration")
public class Entity {
	public Entity(int nEntityType) {
		this.entityType = nEntityType;
	}
	
	public long id;
    public long createdAt;
    public long updatedAt;
    public int entityType;
}
