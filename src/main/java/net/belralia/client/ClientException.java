/*
 * Checked exception type for the client package, with no fields.
 */
package net.belralia.client;

public final class ClientException
    extends Exception
{
}
