/*
 * Delivery address with recipient names, street address, country, postal code, province and
 * municipality.
 */
package es.ellarix.gymup.model;

public class DeliveryAddress {

    public Long id;
    public String name;
    public String surname;
    public String surname2;
    public String address;
    public String country;
    public String postalCode;
    public String province;
    public String municipality;

}
