/*
 * Holds a mailing list's id and name, with no behaviour.
 */
package es.ellarix.gymup.model;

public class MailingList  {
    public Long id;
    public String name;

}
