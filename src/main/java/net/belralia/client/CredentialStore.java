/*
 * Single callback that Platform extends for receiving named credential values.
 */
package net.belralia.client;

/**
 * Receives a named credential value; PacketCodec hands one on as a Task.
 */
public interface CredentialStore {
    void setCredentials(String name, String value);
}
