/*
 * Holds one skill rating: id, title, value and a selection flag. saveResult writes only skill_id
 * and value to a new JSON object, so title and selected are left out, and value is 0 if it was
 * never set.
 */
package es.ellarix.gymup.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Skill {

    public int skillID;
    public int value;
    public boolean selected;
    public String title;

    public final String RESULT_KEY_SKILL_ID = "skill_id";
    public final String RESULT_KEY_VALUE = "value";

    public Skill(){

    }

    public Skill(int _id, String _title) {
        this.skillID = _id;
        this.title = _title;
    }

    public JSONObject saveResult() throws JSONException {

            JSONObject skillsObject = new JSONObject();
            skillsObject.put(RESULT_KEY_SKILL_ID, skillID);
            skillsObject.put(RESULT_KEY_VALUE, value);

        return skillsObject;

    }

}
