/*
 * Groups ratings under one ID and a pill, and serialises all of them into a single nested JSON
 * object.
 */
package es.ellarix.gymup.model;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatingGroup {
    public final String RESULT_KEY_RATING_GROUP_RESULT = "rating_group_result";
    public final String RESULT_KEY_RATING_GROUP_ID = "rating_group_id";
    public final String RESULT_KEY_RATING_GROUP_TS = "ts";
    public final String RESULT_KEY_RATING_GROUP_RATINGS = "ratings";

    public int ratingGroupID;
    public Pill pill;
    public boolean mandatory;
    public boolean isMandatoryRating;
    public List<Rating> ratingArray;

    /**
     * The output wraps everything in rating_group_result: {rating_group_id, ts, ratings: [...]}.
     * Each array entry is one Rating.saveResult, in ratingArray order, and carries its own ts from
     * a separate clock read. ratingArray has no default here, so callers set it before this call.
     */
    public JSONObject saveResult() throws JSONException {
        JSONObject result = new JSONObject();

        JSONObject ratingsGroupResult = new JSONObject();
        ratingsGroupResult.put(RESULT_KEY_RATING_GROUP_ID, this.ratingGroupID);
        ratingsGroupResult.put(RESULT_KEY_RATING_GROUP_TS, System.currentTimeMillis());

        JSONArray ratingsResultArray = new JSONArray();
        for (Rating rating : this.ratingArray) {
            ratingsResultArray.put(rating.saveResult());
        }
        ratingsGroupResult.put(RESULT_KEY_RATING_GROUP_RATINGS, ratingsResultArray);
        result.put(RESULT_KEY_RATING_GROUP_RESULT, ratingsGroupResult);
        return result;
    }
}
