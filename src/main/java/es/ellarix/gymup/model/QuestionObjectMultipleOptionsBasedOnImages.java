/*
 * A question that shows an image and a list of options. It has the same minimum and maximum
 * selection counts as the plain multiple-options question but keeps no list of chosen options.
 */
package es.ellarix.gymup.model;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionObjectMultipleOptionsBasedOnImages extends Question {
    public String image;
    public int minNumSelections;
    public int maxNumSelections;
    public List<OptionObject> optionsArray;

    /**
     * This constructor relies on the default base constructor, so questionID, title and the other
     * inherited fields stay null until they are assigned directly.
     */
    public QuestionObjectMultipleOptionsBasedOnImages(List<OptionObject> optionsArray, String image, int minNumSelections, int maxNumSelections) {
        this.optionsArray = optionsArray;
        this.image = image;
        this.minNumSelections = minNumSelections;
        this.maxNumSelections = maxNumSelections;
    }

    /**
     * Sets the inherited texts through Question, then the image, the options list (referenced, not
     * copied) and the bounds.
     */
    public QuestionObjectMultipleOptionsBasedOnImages(Integer questionID, String title, String icon, String background, String subtitle, String question, String infoTitle, String infoText,
                                                      List<OptionObject> optionsArray, String image, int minNumSelections, int maxNumSelections) {
        super(questionID, title, icon, background, subtitle, question, infoTitle, infoText);
        this.optionsArray = optionsArray;
        this.image = image;
        this.minNumSelections = minNumSelections;
        this.maxNumSelections = maxNumSelections;
    }

    @Override
    public JSONObject saveResult() throws JSONException {
        return null;
    }

    public void saveResult(List<OptionObject> results) {
    }
}
