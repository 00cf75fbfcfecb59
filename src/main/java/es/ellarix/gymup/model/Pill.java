/*
 * Holds a pill or confirmation display: titles and text, a type from the nested enum and a list of
 * bold strings.
 */
package es.ellarix.gymup.model;

import java.util.List;

public class Pill {

    public int pillID;
    public String title;
    public String pillTitle;
    public String pillText;
    public String subTitle1;
    public String subTitle2;
    public PillObjectType type;
    public List<String> boldStringsArray;

    /**
     * Has two constants; the trailing comma after the last one is legal Java and changes nothing.
     */
    public enum PillObjectType {

        PillObjectTypePill,
        PillObjectTypeConfirmation,

    }
}
