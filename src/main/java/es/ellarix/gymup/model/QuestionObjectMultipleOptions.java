/*
 * A question answered by picking options from a list, within a minimum and maximum count.
 * selectedOptionsArray must hold the picks before saveResult is called, because that is the only
 * list it reads. saveResult reports the ID and name of each picked option next to the shared
 * result keys.
 */
package es.ellarix.gymup.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionObjectMultipleOptions extends Question {
    /**
     * These are the keys of the result: the array of picks and, inside each entry, the option's ID
     * and name.
     */
    public final String RESULT_KEY_SELECTED_OPTIONS = "selected_options";
    public final String RESULT_KEY_SELECTED_OPTION_ID = "option_id";
    public final String RESULT_KEY_SELECTED_OPTION_NAME = "option_name";
    /**
     * The selection bounds travel with the question; nothing in this class checks
     * selectedOptionsArray against them.
     */
    public int minNumSelections;
    public int maxNumSelections;
    public List<OptionObject> optionsArray;
    public List<OptionObject> selectedOptionsArray;
    public final String MULTIPLE_OP_QUESTION_TYPE = "MultipleOptionQuestion";

    public QuestionObjectMultipleOptions() {
        this.optionsArray = new ArrayList<>();
        this.selectedOptionsArray = new ArrayList<>();
    }

    /**
     * Keeps a reference to optionsList rather than a copy, and starts with no selection.
     */
    public QuestionObjectMultipleOptions(Integer questionID, String title, String icon, String background, String subtitle, String question, String infoTitle, String infoText,
                                         List<OptionObject> optionsList, int minNumSelections, int maxNumSelections) {
        super(questionID, title, icon, background, subtitle, question, infoTitle, infoText);
        this.optionsArray = new ArrayList<>();
        this.selectedOptionsArray = new ArrayList<>();
        this.optionsArray = optionsList;
        this.minNumSelections = minNumSelections;
        this.maxNumSelections = maxNumSelections;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        return (this.questionID.equals(((QuestionObjectMultipleOptions)o).questionID));
    }

    @Override
    public int hashCode() {
        return Objects.hash(questionID);
    }

    /**
     * Example: with two options picked, ID 3 named A and ID 7 named B, the result holds
     * question_type MultipleOptionQuestion, question_id, question_text, ts and selected_options
     * [{option_id:3, option_name:A}, {option_id:7, option_name:B}], in the order of
     * selectedOptionsArray.
     */
    @Override
    public JSONObject saveResult() throws JSONException {
        JSONObject result = new JSONObject();
        result.put(RESULT_KEY_QUESTION_TYPE, MULTIPLE_OP_QUESTION_TYPE);
        result.put(RESULT_KEY_QUESTION_ID, this.questionID);
        result.put(RESULT_KEY_QUESTION_TEXT, this.question);
        result.put(RESULT_KEY_QUESTION_TS, System.currentTimeMillis());

        // An empty selection still writes an empty array, so the selected_options key is always
        // present.
        JSONArray selectedOptionsJSONArray = new JSONArray();
        for (OptionObject theSelectedOption : this.selectedOptionsArray) {
            JSONObject selectedOption = new JSONObject();
            selectedOption.put(RESULT_KEY_SELECTED_OPTION_ID, theSelectedOption.optionID);
            selectedOption.put(RESULT_KEY_SELECTED_OPTION_NAME, theSelectedOption.name);
            selectedOptionsJSONArray.put(selectedOption);
        }
        result.put(RESULT_KEY_SELECTED_OPTIONS, selectedOptionsJSONArray);
        return result;
    }
}
