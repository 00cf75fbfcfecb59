/*
 * One rating entry, made of a comment and a list of skills. saveResult nests the output of each
 * skill's own saveResult in a JSON array.
 */
package es.ellarix.gymup.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Rating {
    public final String RESULT_KEY_RATING_ID = "rating_id";
    public final String RESULT_KEY_TS = "ts";
    public final String RESULT_KEY_SKILLS = "skills";
    public final String RESULT_KEY_COMMENTS = "comment";

    public int ratingID;
    public String title, subTitle, icon, background, commentTitle, comment;
    public List<Skill> skills;

    /**
     * Starts with an empty skill list, so saveResult can loop over it without a null check.
     */
    public Rating() {
        skills = new ArrayList<>();
    }

    /**
     * The result holds rating_id, ts in milliseconds, comment (dropped by org.json if null) and
     * skills, with one entry per skill in list order.
     */
    public JSONObject saveResult() throws JSONException {
        JSONObject result = new JSONObject();
        result.put(RESULT_KEY_RATING_ID, this.ratingID);
        result.put(RESULT_KEY_TS, System.currentTimeMillis());
        result.put(RESULT_KEY_COMMENTS, this.comment);

        JSONArray skillsResult = new JSONArray();
        for (Skill skill : this.skills) {
            skillsResult.put(skill.saveResult());
        }
        result.put(RESULT_KEY_SKILLS, skillsResult);

        return result;
    }

}
