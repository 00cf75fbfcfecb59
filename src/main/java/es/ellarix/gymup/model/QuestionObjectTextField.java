/*
 * A free-text question whose answer lives in textValue. saveResult turns it into JSON with the
 * type TextFieldQuestion under the shared keys, plus text_value. The length limit, placeholder and
 * pattern travel with the object; nothing here checks textValue against them.
 */
package es.ellarix.gymup.model;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionObjectTextField extends Question {
    /**
     * These are package-private, unlike the base keys, so only classes in this package can read
     * them.
     */
    static final String TEXT_FIELD_QUESTION_TYPE = "TextFieldQuestion";
    static final String RESULT_KEY_TEXT_VALUE = "text_value";

    public int maxNumCharacters;
    public String textValue;
    public String placeHolder;
    public String regularExpression;

    /**
     * textValue is not a parameter; it stays null until the answer is assigned.
     */
    public QuestionObjectTextField(Integer questionID, String title, String icon, String background, String subtitle, String question, String infoTitle, String infoText, String placeHolder, int maxNumCharacters, String regularExpression) {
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

        return (this.questionID.equals(((QuestionObjectTextField)o).questionID));
    }

    @Override
    public int hashCode() {
        return Objects.hash(questionID);
    }

    /**
     * If textValue is null, org.json's put removes text_value instead of storing null, so the
     * result then lacks that key. A null question text drops question_text in the same way.
     */
    @Override
    public JSONObject saveResult() throws JSONException {
        JSONObject result = new JSONObject();
        result.put(RESULT_KEY_QUESTION_TYPE, TEXT_FIELD_QUESTION_TYPE);
        result.put(RESULT_KEY_QUESTION_ID, this.questionID);
        result.put(RESULT_KEY_QUESTION_TEXT, this.question);
        result.put(RESULT_KEY_QUESTION_TS, System.currentTimeMillis());
        result.put(RESULT_KEY_TEXT_VALUE, this.textValue);
        return result;
    }
}
