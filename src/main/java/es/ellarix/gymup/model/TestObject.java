/*
 * Holds one form or test: its id and flags, plus an ordered list of Question objects built through
 * the addQuestion methods, one method per question kind. Each add method creates the matching
 * QuestionObject subclass and appends it, so questionsArray keeps the order of the calls.
 * saveResult then asks each question for its own result JSON in that order. It wraps that array,
 * the test id and the current time into a single object.
 */
package es.ellarix.gymup.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestObject {

    public int testID;
    public String name;
    public boolean isAutomaticTest;
    public boolean isMandatoryTest;
    /**
     * Starts empty; the add methods shown here append to it, and saveResult serializes it in list
     * order.
     */
    public List<Question> questionsArray = new ArrayList<>();
    public ResultObject.ResultObjectType resultTypeRequired;
    public long businessId;

    /**
     * Question type codes 0 to 6 (form_question_type). JSONParser.parseForm picks the add method
     * by this code.
     */
    public static final int FORM_QUESTION_TYPE_RADIO = 0;
    public static final int FORM_QUESTION_TYPE_SELECT = 1;
    public static final int FORM_QUESTION_TYPE_GRID = 2;
    public static final int FORM_QUESTION_TYPE_TEXT_FIELD = 3;
    public static final int FORM_QUESTION_TYPE_CHECKBOX = 4;
    public static final int FORM_QUESTION_TYPE_TEXT_AREA = 5;
    public static final int FORM_QUESTION_TYPE_BOOKING = 6;

    public static final String RESULT_KEY_TEST_ID = "user_test_id";
    public static final String RESULT_KEY_TEST_RESULT = "result";
    public static final String RESULT_KEY_USER_TEST_RESULT = "user_test_result";
    public static final String RESULT_KEY_TEST_TS = "ts";


    public TestObject() {
    }

    public TestObject(int _testID, boolean _isAutomaticTest, boolean _isMandatoryTest) {
        this.testID = _testID;
        this.isAutomaticTest = _isAutomaticTest;
        this.isMandatoryTest = _isMandatoryTest;
    }

    /**
     * The argument order differs from the constructor's. The constructor takes title before
     * icon, minValueTitle before maxValueTitle, and maxValue last. Keep this mapping if either
     * signature changes.
     */
    public void addQuestionSlider(int _id, String icon, String background, String title, String subtitle, String question, String infoTitle, String infoText, int maxValue, String maxValueTitle, String minValueTitle) {

        QuestionObjectSlider questionObject = new QuestionObjectSlider(_id, title, icon, background, subtitle,
                question, infoTitle, infoText, minValueTitle, maxValueTitle, maxValue);
        this.questionsArray.add(questionObject);
    }

    /**
     * Like every add method here, it takes icon, background and then title, but passes title first
     * to the constructor; the remaining arguments keep their order.
     */
    public void addQuestionMultipleOption(int _id, String icon, String background, String title, String subtitle, String question, String infoTitle, String infoText, List<OptionObject> _options, int minNumSelections, int maxNumSelections) {

        QuestionObjectMultipleOptions questionObject = new QuestionObjectMultipleOptions(_id, title, icon, background, subtitle,
                question, infoTitle, infoText, _options, minNumSelections, maxNumSelections);

        this.questionsArray.add(questionObject);
    }

    /**
     * Uses the same title-first reordering as the other add methods; bookingConfigurationId and
     * productId go last, after the selection limits.
     */
    public void addQuestionBooking(int id,  String icon, String background, String title, String subtitle, String question, String infoTitle, String infoText, List<OptionObject> options, int minNumSelections, int maxNumSelections, int bookingConfigurationId, int productId) {

        QuestionObjectBooking questionObject = new QuestionObjectBooking(id, title, icon, background, subtitle, question, infoTitle, infoText, options, minNumSelections, maxNumSelections, bookingConfigurationId, productId);

        this.questionsArray.add(questionObject);
    }

    /**
     * Besides the title-first reordering, this method takes the image base URL before the options,
     * but the constructor call passes it after them.
     */
    public void addQuestionMultipleOptionsBasedOnImages(int _id, String icon, String background, String title, String subtitle, String question, String infoTitle, String infoText, String _images_base_url, List<OptionObject> _options, int minNumSelections, int maxNumSelections) {

        QuestionObjectMultipleOptionsBasedOnImages questionObject = new QuestionObjectMultipleOptionsBasedOnImages(_id, title, icon, background, subtitle,
                question, infoTitle, infoText, _options, _images_base_url, minNumSelections, maxNumSelections);

        this.questionsArray.add(questionObject);
    }

    /**
     * The constructor takes maxNumCharacters before regularExpression, which is the reverse of
     * this method's order.
     */
    public void addQuestionTextField(int _id, String icon, String background, String title, String subtitle, String question, String infoTitle, String infoText, String placeHolder, String regularExpression, int maxNumCharacters) {

        QuestionObjectTextField questionObject = new QuestionObjectTextField(_id, title, icon, background, subtitle,
                question, infoTitle, infoText, placeHolder, maxNumCharacters, regularExpression);

        this.questionsArray.add(questionObject);

    }

    /**
     * Passes maxNumCharacters before regularExpression to its constructor, the reverse of this
     * method's order, in the same way addQuestionTextField does.
     */
    public void addQuestionTextView(int _id, String icon, String background, String title, String subtitle, String question, String infoTitle, String infoText, String placeHolder, String regularExpression, int maxNumCharacters) {

        QuestionObjectTextView questionObject = new QuestionObjectTextView(_id, title, icon, background, subtitle,
                question, infoTitle, infoText, placeHolder, maxNumCharacters, regularExpression);

        this.questionsArray.add(questionObject);

    }

    /**
     * Builds an object whose user_test_result member holds user_test_id, result and ts. Example:
     * testID 3 with two questions gives a result array of two entries in questionsArray order, and
     * with no questions the array is empty. ts is System.currentTimeMillis() at the moment of the
     * call, so two calls give different stamps. A JSONException from any question's saveResult
     * propagates, and no partial object is returned.
     */
    public JSONObject saveResult() throws JSONException {

        JSONObject testResultsObject = new JSONObject();
        JSONObject testResultResultObject = new JSONObject();
        JSONArray questionResultArray = new JSONArray();

        for (Question question : questionsArray) {
            questionResultArray.put(question.saveResult());
        }

        testResultResultObject.put(RESULT_KEY_TEST_ID, this.testID);
        testResultResultObject.put(RESULT_KEY_TEST_RESULT, questionResultArray);
        testResultResultObject.put(RESULT_KEY_TEST_TS, System.currentTimeMillis());

        testResultsObject.put(RESULT_KEY_USER_TEST_RESULT, testResultResultObject);

        return testResultsObject;

    }

    public boolean hasResultViewRequired(){

        return false;

    }


    public HashMap<String, String> getResults(){

        return null;

    }

}
