/*
 * Data holder with a single public string field, alarme.
 */
package app.lansator.model;

public class Alarme {
    public String alarme;
}
