/*
 * Cash register record with a numeric id, an identifier string and a display name.
 */
package es.ellarix.gymup.model;

public class CashRegister {

    public long id;
    public String identifier;
    public String name;

}
