/*
 * A question answered on a scale up to maxValue, with captions for its two ends. It keeps the base
 * equals and hashCode, so its identity is the class plus questionID.
 */
package es.ellarix.gymup.model;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionObjectSlider extends Question {
    public String maxValueTitle;
    public String minValueTitle;

    public int maxValue;

    /**
     * Leaves every field at its default value, the inherited texts included.
     */
    public QuestionObjectSlider() { }

    public QuestionObjectSlider(Integer questionID, String title, String icon, String background, String subtitle, String question, String infoTitle, String infoText,
                                String minValueTitle, String maxValueTitle, int maxValue) {
        super(questionID, title, icon, background, subtitle, question, infoTitle, infoText);
        this.minValueTitle = minValueTitle;
        this.maxValueTitle = maxValueTitle;
        this.maxValue = maxValue;
    }

    @Override
    public JSONObject saveResult() throws JSONException {
        return null;
    }

    public void saveResult(int resultValue ) { }
}
