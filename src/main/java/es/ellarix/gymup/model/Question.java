/*
 * Abstract base for survey-style questions. It holds the display texts that every kind shares and
 * defines identity by questionID. Each subclass turns its own answer into a JSON object through
 * saveResult. The RESULT_KEY constants name the fields that those results have in common.
 */
package es.ellarix.gymup.model;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Question {
    public enum QuestionObjectType {
        QuestionObjectTypeSlider,
        QuestionObjectTypeMultipleOptions,
        QuestionObjectTypeMultipleOptionsBasedOnImages,
    }

    /**
     * These are the common JSON keys; the subclasses that build a result put all four of them
     * before their own fields.
     */
    public final String RESULT_KEY_QUESTION_TYPE = "question_type";
    public final String RESULT_KEY_QUESTION_ID = "question_id";
    public final String RESULT_KEY_QUESTION_TEXT = "question_text";
    public final String RESULT_KEY_QUESTION_TS = "ts";

    public final String QUESTION_OBJECT_TYPE_SLIDER_STRING = "SliderQuestion";
    public final String QUESTION_OBJECT_TYPE_MULTIPLE_OPTIONS_STRING = "MultipleOptionQuestion";
    public final String QUESTION_OBJECT_TYPE_MULTIPLE_OPTIONS_BASED_ON_IMAGE_STRING = "MultipleOptionsBasedOnImageQuestion";

    public Integer questionID;
    public String title;
    public String icon;
    public String background;
    public String subtitle;
    public String question;
    public String infoTitle;
    public String infoText;
    public QuestionObjectType type;
    public HashMap<String, String> result;

    public Question() {
    }

    public Question(Integer questionID, String title, String icon, String background, String subtitle, String question, String infoTitle, String infoText) {
        this.questionID = questionID;
        this.title = title;
        this.icon = icon;
        this.background = background;
        this.subtitle = subtitle;
        this.question = question;
        this.infoTitle = infoTitle;
        this.infoText = infoText;
    }

    /**
     * Two questions are equal only when they have the exact same runtime class and an equal
     * questionID, so a slider and a text field that share an ID stay distinct.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        return (this.questionID.equals(((Question)o).questionID));
    }

    /**
     * Hashes questionID alone, which matches equals, so questions can serve as set members or map
     * keys.
     */
    @Override
    public int hashCode() {
        return Objects.hash(questionID);
    }

    public abstract JSONObject saveResult() throws JSONException;
}
