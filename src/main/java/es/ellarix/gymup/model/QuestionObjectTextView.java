/*
 * A question answered with text held in textValue. It is shaped like the text-field question but
 * reports the type TextViewQuestion; saveResult writes the shared keys plus text_value. The length
 * limit, placeholder and regular expression only travel with the object, and no check against them
 * happens here.
 */
package es.ellarix.gymup.model;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionObjectTextView extends Question {
    /**
     * Public and static, so code outside the package can read this type string without an
     * instance.
     */
    public static String TEXT_VIEW_QUESTION_TYPE = "TextViewQuestion";
    static final String RESULT_KEY_TEXT_VALUE = "text_value";

    public int maxNumCharacters;
    public String textValue;
    public String placeHolder;
    public String regularExpression;

    /**
     * textValue starts null, and callers assign it once the answer exists.
     */
    public QuestionObjectTextView(Integer questionID, String title, String icon, String background, String subtitle, String question, String infoTitle, String infoText, String placeHolder, int maxNumCharacters, String regularExpression) {
        super(questionID, title, icon, background, subtitle, question, infoTitle, infoText);
        this.placeHolder = placeHolder;
        this.maxNumCharacters = maxNumCharacters;
        this.regularExpression = regularExpression;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        return (this.questionID.equals(((QuestionObjectTextView)o).questionID));
    }

    @Override
    public int hashCode() {
        return Objects.hash(questionID);
    }

    /**
     * A null textValue makes org.json's put drop text_value, so the saved object then lacks that
     * key; the same applies to a null question text.
     */
    @Override
    public JSONObject saveResult() throws JSONException {
        JSONObject result = new JSONObject();
        result.put(RESULT_KEY_QUESTION_TYPE, TEXT_VIEW_QUESTION_TYPE);
        result.put(RESULT_KEY_QUESTION_ID, this.questionID);
        result.put(RESULT_KEY_QUESTION_TEXT, this.question);
        result.put(RESULT_KEY_QUESTION_TS, System.currentTimeMillis());
        result.put(RESULT_KEY_TEXT_VALUE, this.textValue);
        return result;
    }
}
