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
    public List<Question> questionsArray = new ArrayList<>();
    public ResultObject.ResultObjectType resultTypeRequired;
    public long businessId;

    /**
     * Question type codes 0 to 6, passed as _questionType to the add methods.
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
     * The argument order differs from the constructor's. The constructor takes _before_title
     * before _name, text before _id_reply, and _max_value last. Keep this mapping if either
     * signature changes.
     */
    public void addQuestionSlider(int _id, String _name, String _title, String _before_title, String _after_title, String _before_text, String _intermediate_text, String _after_text, int _max_value, String _id_reply, String text) {

        QuestionObjectSlider questionObject = new QuestionObjectSlider(_id, _before_title, _name, _title, _after_title,
                _before_text, _intermediate_text, _after_text, text, _id_reply, _max_value);
        // Questions are kept in insertion order, and saveResult serializes them in that order.
        this.questionsArray.add(questionObject);
    }

    public void addQuestionMultipleOption(int _id, String _name, String _title, String _before_title, String _after_title, String _before_text, String _intermediate_text, String _after_text, List<OptionObject> _options, int _questionType, int _minimumAnsweredQuestions) {

        QuestionObjectMultipleOptions questionObject = new QuestionObjectMultipleOptions(_id, _before_title, _name, _title, _after_title,
                _before_text, _intermediate_text, _after_text, _options, _questionType, _minimumAnsweredQuestions);

        this.questionsArray.add(questionObject);
    }

    public void addQuestionBooking(int id,  String name, String title, String before_title, String after_title, String before_text, String intermediate_text, String after_text, List<OptionObject> options, int minimum_pass_assistance_days, int numberOptionsSelectionAllowed, int before_access_offset, int booked_session_id) {

        QuestionObjectBooking questionObject = new QuestionObjectBooking(id, before_title, name, title, after_title, before_text, intermediate_text, after_text, options, minimum_pass_assistance_days, numberOptionsSelectionAllowed, before_access_offset, booked_session_id);

        this.questionsArray.add(questionObject);
    }

    public void addQuestionMultipleOptionsBasedOnImages(int _id, String _name, String _title, String _before_title, String _after_title, String _before_text, String _intermediate_text, String _after_text, String _images_base_url, List<OptionObject> _options, int _questionType, int _minimumAnsweredQuestions) {

        QuestionObjectMultipleOptionsBasedOnImages questionObject = new QuestionObjectMultipleOptionsBasedOnImages(_id, _before_title, _name, _title, _after_title,
                _before_text, _intermediate_text, _after_text, _options, _images_base_url, _questionType, _minimumAnsweredQuestions);

        this.questionsArray.add(questionObject);
    }

    /**
     * The constructor takes _limit_characters before _hint, which is the reverse of this method's
     * order.
     */
    public void addQuestionTextField(int _id, String _name, String _title, String _before_title, String _after_title, String _before_text, String _intermediate_text, String _after_text, String _id_reply, String _hint, int _limit_characters) {

        QuestionObjectTextField questionObject = new QuestionObjectTextField(_id, _before_title, _name, _title, _after_title,
                _before_text, _intermediate_text, _after_text, _id_reply, _limit_characters, _hint);

        this.questionsArray.add(questionObject);

    }

    public void addQuestionTextView(int _id, String _name, String _title, String _before_title, String _after_title, String _before_text, String _intermediate_text, String _after_text, String _id_reply, String _hint, int _limit_characters) {

        QuestionObjectTextView questionObject = new QuestionObjectTextView(_id, _before_title, _name, _title, _after_title,
                _before_text, _intermediate_text, _after_text, _id_reply, _limit_characters, _hint);

        this.questionsArray.add(questionObject);

    }

    /**
     * Shape: {"user_test_result":{"user_test_id":testID,"result":[per-question
     * results],"ts":millis}}. ts is the wall-clock time of this call, so two calls give different
     * output.
     */
    public JSONObject saveResult() throws JSONException {

        JSONObject testResultsObject = new JSONObject();
        JSONObject testResultResultObject = new JSONObject();
        JSONArray questionResultArray = new JSONArray();

        // An empty questionsArray yields an empty "result" array, not a missing key.
        for (Question question : questionsArray) {
            questionResultArray.put(question.saveResult());
        }

        testResultResultObject.put(RESULT_KEY_TEST_ID, this.testID);
        testResultResultObject.put(RESULT_KEY_TEST_RESULT, questionResultArray);
        testResultResultObject.put(RESULT_KEY_TEST_TS, System.currentTimeMillis());

        testResultsObject.put(RESULT_KEY_USER_TEST_RESULT, testResultResultObject);

        return testResultsObject;

    }

    /**
     * Always false for this class.
     */
    public boolean hasResultViewRequired(){

        return false;

    }


    /**
     * Returns null here, so callers must check for null before reading.
     */
    public HashMap<String, String> getResults(){

        return null;

    }

}
