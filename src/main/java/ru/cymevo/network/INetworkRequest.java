/*
 * An empty interface with no members to implement.
 */
package ru.cymevo.network;

public interface INetworkRequest {
}
