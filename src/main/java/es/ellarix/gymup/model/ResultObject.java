/*
 * Display data for a result, typed as a bar graphic or none, with an untyped result map.
 */
package es.ellarix.gymup.model;

import java.util.HashMap;

public class ResultObject {
    public enum ResultObjectType {
        ResultObjectTypeGraphicBar,
        ResultObjectTypeNone
    }

    public String title, subtitle, icon, background, infoTitle, infoText;
    public String storyBoardVCName;
    public ResultObjectType type;
    public HashMap result;
}
