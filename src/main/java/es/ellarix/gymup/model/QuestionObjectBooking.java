/*
 * A question whose answer is a booking. It carries the product and booking configuration, the
 * selectable options with their selection bounds, and the chosen options. Its saved result,
 * however, records only the booking ID.
 */
package es.ellarix.gymup.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionObjectBooking extends Question {
    public final String RESULT_KEY_BOOKING_ID = "booking_id";

    public long productId;
    public long bookingConfigurationId;
    public int minNumSelections;
    public int maxNumSelections;
    public List<OptionObject> optionsArray;
    public List<OptionObject> selectedOptionsArray;
    /**
     * Starts at 0; saveResult writes whatever value this holds at the time of the call.
     */
    public long bookingID = 0;
    public final String BOOKING_QUESTION_TYPE = "BookingQuestion";

    /**
     * The no-argument constructor starts both option lists empty.
     */
    public QuestionObjectBooking() {
        this.optionsArray = new ArrayList<>();
        this.selectedOptionsArray = new ArrayList<>();
    }

    /**
     * optionsArray ends up referring to the caller's list itself, while selectedOptionsArray
     * starts empty.
     */
    public QuestionObjectBooking(Integer questionID, String title, String icon, String background, String subtitle, String question, String infoTitle, String infoText,
                                 List<OptionObject> optionsList, int minNumSelections, int maxNumSelections, long bookingConfigurationId, long productId) {
        super(questionID, title, icon, background, subtitle, question, infoTitle, infoText);
        this.optionsArray = new ArrayList<>();
        this.selectedOptionsArray = new ArrayList<>();
        this.optionsArray = optionsList;
        this.minNumSelections = minNumSelections;
        this.maxNumSelections = maxNumSelections;
        this.productId = productId;
        this.bookingConfigurationId = bookingConfigurationId;
    }

    /**
     * Follows the same rule as Question: the exact class plus an equal questionID.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        return (this.questionID.equals(((QuestionObjectBooking)o).questionID));
    }

    @Override
    public int hashCode() {
        return Objects.hash(questionID);
    }

    /**
     * Builds a JSON object holding the type BookingQuestion, the question ID and text, the current
     * time in milliseconds, and booking_id; the selected options are not written. Each call stamps
     * a fresh ts, so two saves of the same answer differ.
     */
    @Override
    public JSONObject saveResult() throws JSONException {
        JSONObject result = new JSONObject();
        result.put(RESULT_KEY_QUESTION_TYPE, BOOKING_QUESTION_TYPE);
        result.put(RESULT_KEY_QUESTION_ID, this.questionID);
        result.put(RESULT_KEY_QUESTION_TEXT, this.question);
        result.put(RESULT_KEY_QUESTION_TS, System.currentTimeMillis());
        result.put(RESULT_KEY_BOOKING_ID, this.bookingID);
        return result;
    }
}
