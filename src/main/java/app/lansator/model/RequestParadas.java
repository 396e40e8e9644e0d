/*
 * Carries one int field, uid_parada, and has no behaviour of its own.
 */
package app.lansator.model;

public class RequestParadas {
    public int uid_parada;
}
