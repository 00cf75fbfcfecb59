/*
 * Runs a dynamic questionnaire, held in a TestObject, inside a dialog, one question at a time.
 * nextQuestion advances mIndex and shows the panel that matches the current question's type:
 * options, single-line text, multi-line text or booking slots. Answers are written straight back
 * into the question objects: text watchers store textValue, and option taps set selected flags and
 * selectedOptionsArray. Booking questions page in available hours from the server and must create
 * a booking before the form moves on. After the last question, finishTest posts
 * mTest.saveResult(). The FormFragmentListener hears either onClose or onFinishedTest.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.model.BookingCategoryHour;
import es.ellarix.gymup.model.OptionObject;
import es.ellarix.gymup.model.Question;
import es.ellarix.gymup.model.QuestionIndex;
import es.ellarix.gymup.model.QuestionObjectBooking;
import es.ellarix.gymup.model.QuestionObjectMultipleOptions;
import es.ellarix.gymup.model.QuestionObjectTextField;
import es.ellarix.gymup.model.QuestionObjectTextView;
import es.ellarix.gymup.model.TestObject;
import es.ellarix.gymup.ui.adapter.OnOptionSelectedListener;
import es.ellarix.gymup.ui.adapter.QuestionIndexAdapter;
import es.ellarix.gymup.ui.adapter.QuestionOptionAdapter;
import es.ellarix.gymup.ui.decorator.DividerItemDecoration;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.helper.KeyboardManager;
import es.ellarix.gymup.ui.views.CustomButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialog fragment that shows one question of mTest at a time. mIndex and mPattern describe the
 * current question and are shared by the text watchers, the option listeners and the network
 * callbacks.
 */
public class FormFragment extends BaseDialogFragment {

    /**
     * Set only by newInstance. It is nulled after its first callback, so onClose or onFinishedTest
     * reaches the host at most once.
     */
    FormFragmentListener mListener;

    ViewGroup mVgBody;
    ViewGroup mVgHeader;
    ViewGroup mVgInfo;
    ViewGroup mVgQuestionImage;
    ViewGroup mVgQuestionOption;
    ViewGroup mVgQuestionText;
    ViewGroup mVgQuestionTextArea;
    ViewGroup mVgFormFinished;

    TextView mTvClose;

    TextView mTvClose2;

    ViewGroup mVgFormActions;

    ImageView mIvClose;
    ImageView mIvClose2;

    ImageView mIvDeco;

    ImageView mIvIcon;
    ImageView mIvQuestionImage;

    EditText mEtQuestionText;
    EditText mEtQuestionTextArea;
    TextView mTvInfoText;

    private TextView mTvFormTitle;

    private TextView mTvFormSubtitle;

    TextView mTvInfoTitle;

    TextView mTvQuestionIndex;

    RecyclerView mRvQuestionImageOptions;
    RecyclerView mRvQuestionOptions;
    TextView mTvQuestionOptionTitle;
    TextView mTvQuestionTextAreaTitle;

    TextView mTvQuestionTextTitle;

    TextView mTvQuestionTextLength;

    TextView mTvQuestionTextAreaLength;

    RecyclerView mRvQuestionIndex;

    CustomButton mBtScrollBottom;
    CustomButton mBtScrollUp;
    private CustomButton mBtRvIndex;

    CustomButton mBtFormAction;

    CustomButton mBtFormRetry;

    private  QuestionOptionAdapter mQuestionOptionAdapter;

    CustomButton mBtHideInfo;

    private CustomButton mBtInfo;
    /**
     * The bottom bar (actions or index strip) hidden while the keyboard is up, remembered so it
     * can be shown again when the keyboard hides.
     */
    private View mVisibleBottomView;
    private KeyboardManager mKeyboardManager;

    /**
     * Becomes true only after the server accepts the saved result. It stops closeAndResetListener
     * from reporting onClose for a completed test.
     */
    private boolean mFinishted;

    private TestObject mTest;
    private final boolean mAuto = false;
    /**
     * Starts at -1 so the first nextQuestion call moves to question 0. Every lookup into
     * mTest.questionsArray uses it.
     */
    private Integer mIndex = -1;

    /**
     * The test and listener are stored directly on the fragment's fields, and the arguments Bundle
     * stays empty. Build the fragment through this method, because onCreateView reads mTest at
     * once.
     */
    public static FormFragment newInstance(TestObject test, FormFragmentListener listener) {
        FormFragment fragment = new FormFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.mListener = listener;
        fragment.mTest = test;

        return fragment;
    }

    public FormFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Validation pattern for the current text question, replaced in nextQuestion. The default ".*"
     * finds a match in any input, including an empty one.
     */
    private Pattern mPattern = Pattern.compile(".*", Pattern.CASE_INSENSITIVE);
    /**
     * Number of hour ranges asked for per slot request. It is also the divisor used to decide
     * whether more pages may exist.
     */
    private static final int PAGE_SIZE = 4;
    /**
     * Paging cursor passed to nextServiceAvailableHours. It is null for each booking question's
     * first request and afterwards holds the "timestamp" of the last successful reply.
     */
    private Long mTimestamp = null;
    /**
     * Recomputed after each successful slot page. It is true when the page is non-empty and its
     * size is a multiple of PAGE_SIZE: 4 or 8 ranges give true, while 0 or 3 give false.
     */
    private boolean mHasMoreItems = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_form, container, false);
        mVgBody = v.findViewById(R.id.la_form_body);
        mVgHeader = v.findViewById(R.id.la_form_header);
        mVgQuestionImage = v.findViewById(R.id.la_form_question_image);
        mVgQuestionOption = v.findViewById(R.id.la_form_question_options);
        mVgInfo = v.findViewById(R.id.la_form_info);
        mVgQuestionText = v.findViewById(R.id.la_form_question_text);
        mVgQuestionTextArea = v.findViewById(R.id.la_form_question_text_area);
        mVgFormFinished = v.findViewById(R.id.la_form_finished);
        mIvClose = v.findViewById(R.id.iv_form_close);
        mTvClose = v.findViewById(R.id.tv_form_close);

        mIvClose2 = v.findViewById(R.id.iv_form_close2);
        mTvClose2 = v.findViewById(R.id.tv_form_close2);

        mIvDeco = v.findViewById(R.id.iv_form_deco);
        mIvIcon = v.findViewById(R.id.iv_form_icon);
        mIvQuestionImage = v.findViewById(R.id.iv_form_question_image_image);
        mEtQuestionText = v.findViewById(R.id.et_form_question_text_text);
        mEtQuestionText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only acts while the current question is a single-line field, so text set on this
                // view for other question types leaves their data alone.
                if (mIndex < mTest.questionsArray.size() && mTest.questionsArray.get(mIndex) instanceof QuestionObjectTextField) {
                    QuestionObjectTextField questionObjectTextField = (QuestionObjectTextField) mTest.questionsArray.get(mIndex);
                    // Remaining-character counter, which can go negative: a limit of 100 with 30
                    // typed shows 70, and 105 typed shows -5.
                    mTvQuestionTextLength.setText(String.valueOf(questionObjectTextField.maxNumCharacters - s.length()));
                    // find() accepts a match anywhere in the text unless the regex is anchored.
                    // For example, "[0-9]" accepts "abc1". The action button needs both the length
                    // limit and a pattern match.
                    mBtFormAction.setEnabled(s.length() <= questionObjectTextField.maxNumCharacters && mPattern.matcher(s.toString()).find());

                    // Every edit writes the answer straight into the question object, which is
                    // what saveResult later sends.
                    questionObjectTextField.textValue = s.toString();
                }
            }
        });



        mVgHeader.setBackgroundColor(ContextResourceHelper.getPrincipalColor(getContext()));
        mBtHideInfo = v.findViewById(R.id.bt_form_hide_info);
        // Tapping the hide button here, or the header at the end of this method, restores the
        // normal bottom bar.
        mBtHideInfo.setOnClickListener(v1 -> hideInfoView());
        mIvClose.setOnClickListener(v12 -> closeAndResetListener());
        mTvClose.setOnClickListener(v13 -> closeAndResetListener());

        // Nulling the listener after onFinishedTest makes the closeAndResetListener call that
        // onDismiss makes skip onClose.
        mIvClose2.setOnClickListener((v14) -> {
            mListener.onFinishedTest(this);
            mListener = null;
        });
        mTvClose2.setOnClickListener((v15) -> {
            mListener.onFinishedTest(this);
            mListener = null;
        });

        // Mandatory tests hide the first pair of close controls, and setCancelable below also
        // blocks back and outside-tap dismissal.
        mIvClose.setVisibility(mTest.isMandatoryTest ? View.GONE : View.VISIBLE);
        mTvClose.setVisibility(mTest.isMandatoryTest ? View.GONE : View.VISIBLE);

        mEtQuestionTextArea = v.findViewById(R.id.et_form_question_text_area_text);
        mEtQuestionTextArea.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mIndex < mTest.questionsArray.size() && mTest.questionsArray.get(mIndex) instanceof QuestionObjectTextView) {
                    QuestionObjectTextView questionObjectTextView = (QuestionObjectTextView) mTest.questionsArray.get(mIndex);
                    mTvQuestionTextAreaLength.setText(String.valueOf(questionObjectTextView.maxNumCharacters - s.length()));
                    // Same rule as the single-line field, but checked against the text-area
                    // question's limit and pattern.
                    mBtFormAction.setEnabled(s.length() <= questionObjectTextView.maxNumCharacters && mPattern.matcher(s.toString()).find());

                    questionObjectTextView.textValue = s.toString();
                }
            }
        });
        mTvFormSubtitle = v.findViewById(R.id.tv_form_subtitle);
        mTvFormTitle = v.findViewById(R.id.tv_form_title);
        mTvInfoTitle = v.findViewById(R.id.tv_form_info_title);
        mTvInfoText = v.findViewById(R.id.tv_form_info_text);
        mTvQuestionIndex = v.findViewById(R.id.tv_form_question_index);
        mTvQuestionOptionTitle = v.findViewById(R.id.tv_form_question_option_title);
        mTvQuestionTextTitle = v.findViewById(R.id.tv_form_question_text_title);
        mTvQuestionTextLength = v.findViewById(R.id.tv_form_question_text_length);

        mTvQuestionTextAreaTitle = v.findViewById(R.id.tv_form_question_text_area_title);
        mTvQuestionTextAreaLength = v.findViewById(R.id.tv_form_question_text_area_length);

        mRvQuestionIndex = v.findViewById(R.id.rv_form_question_index);
        mRvQuestionOptions = v.findViewById(R.id.rv_form_question_options);
        mRvQuestionImageOptions = v.findViewById(R.id.rv_form_question_image_options);
        mBtFormAction = v.findViewById(R.id.bt_form_action);
        mVgFormActions = v.findViewById(R.id.la_form_actions);

        mBtFormRetry = v.findViewById(R.id.bt_form_retry);

        mBtRvIndex = v.findViewById(R.id.bt_form_rv_index);
        mBtScrollBottom = v.findViewById(R.id.bt_form_scroll_bottom);
        mBtScrollUp = v.findViewById(R.id.bt_form_scroll_up);
        mBtInfo = v.findViewById(R.id.bt_form_info);
        // Stays hidden until nextQuestion finds a question with a non-empty infoTitle.
        mBtInfo.setVisibility(View.GONE);
        // The info panel takes over the bottom area: both the action bar and the index strip are
        // hidden until hideInfoView runs.
        mBtInfo.setOnClickListener(view -> {
            mVgInfo.setVisibility(View.VISIBLE);
            mBtHideInfo.setVisibility(View.VISIBLE);
            mVgFormActions.setVisibility(View.GONE);
            mBtRvIndex.setVisibility(View.GONE);
            mRvQuestionIndex.setVisibility(View.GONE);
        });
        mBtScrollBottom.setVisibility(View.GONE);
        mBtScrollUp.setVisibility(View.GONE);
        mBtFormAction.setOnClickListener(view -> executeFormAction());
        // Retry only means something on a booking question. On any other question the tap is
        // ignored.
        mBtFormRetry.setOnClickListener(view -> {
            if (mTest.questionsArray.get(mIndex) instanceof QuestionObjectBooking) {
                createBooking();
            }
        });

        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtFormAction);
        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtFormRetry);

        v.findViewById(R.id.la_form_header).setOnClickListener(view -> hideInfoView());
        mKeyboardManager = new KeyboardManager(getContext());
        // Mandatory tests cannot be cancelled by the system back action or an outside tap.
        setCancelable(!mTest.isMandatoryTest);
        return v;
    }

    /**
     * Routes the action button. A booking question without a booking id books first, and
     * createBooking advances on success. Every other case just advances.
     */
    private void executeFormAction() {
        if (mIndex >= 0 && mTest.questionsArray.get(mIndex) instanceof QuestionObjectBooking) {
            // bookingID 0 means no booking has been made yet. Once a failed attempt has shown the
            // retry button, this button calls nextQuestion instead, and the retry button is the
            // one that calls createBooking again.
            if (((QuestionObjectBooking) mTest.questionsArray.get(mIndex)).bookingID == 0L && mBtFormRetry.getVisibility() == View.GONE) {
                createBooking();
            } else {
                nextQuestion();
            }
        } else {
            nextQuestion();
        }
    }

    /**
     * Automatic tests advance by selection, so they get the index strip. Manual tests get the
     * action bar.
     */
    private void hideInfoView() {
        mVgInfo.setVisibility(View.GONE);
        mVgFormActions.setVisibility(mTest.isAutomaticTest ? View.GONE : View.VISIBLE);
        mBtRvIndex.setVisibility(!mTest.isAutomaticTest ? View.GONE : View.VISIBLE);
        mRvQuestionIndex.setVisibility(!mTest.isAutomaticTest ? View.GONE : View.VISIBLE);
        mBtHideInfo.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerKeyboardListener();
    }

    /**
     * Requires the fragment's view. Before onCreateView returns, getView() is null and nothing is
     * registered. It is called from both onViewCreated and onResume, and onPause unregisters it.
     */
    private void registerKeyboardListener() {
        if (getView() != null) {
            mKeyboardManager.registerKeyboardListener(new KeyboardManager.OnKeyboardListener() {
                @Override
                public void onKeyboardVisible() {
                    // The action bar takes priority if both bars are visible. Only the one picked
                    // here is restored when the keyboard hides.
                    if (mVgFormActions.getVisibility() == View.VISIBLE) {
                        mVisibleBottomView = mVgFormActions;
                    } else if (mRvQuestionIndex.getVisibility() == View.VISIBLE) {
                        mVisibleBottomView = mRvQuestionIndex;
                    }
                    if (mVisibleBottomView != null) {
                        mVisibleBottomView.setVisibility(View.GONE);
                    }
                    Log.d("FORMFRAGMENT", "onKeyboardVisible");
                }

                @Override
                public void onKeyboardHidden() {
                    Log.d("FORMFRAGMENT", "onKeyboardHidden");
                    if (mVisibleBottomView != null) {
                        mVisibleBottomView.setVisibility(View.VISIBLE);
                    }
                }
            }, getView());
        }
    }

    /**
     * Pairs with the registration in onResume so the keyboard listener does not outlive the
     * visible fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        mKeyboardManager.unregisterKeyboardListener();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Any dismissal, whether by back, outside tap or a programmatic dismiss, goes through the
        // same listener reset as the close buttons.
        closeAndResetListener();
    }

    /**
     * Takes the listener and clears the field before calling it, so repeated calls (a close
     * button, then onDismiss) report onClose at most once. A finished test gets no onClose.
     */
    private void closeAndResetListener() {
        if (getParentFragmentManager() != null && null != mListener) {
            FormFragmentListener listener = mListener;
            mListener = null;
            if (!mFinishted) {
                listener.onClose(this);
            }
        }
        mListener = null;
    }

    /**
     * onClose means the dialog went away before the result was saved. onFinishedTest comes from
     * the second pair of close controls.
     */
    public interface FormFragmentListener {
        void onClose(FormFragment fragment);
        void onFinishedTest(FormFragment fragment);
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss message stops the dialog from sending its
        // dismiss message when the view is torn down.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here as well as in onResume, because getView() is only set once onCreateView
        // has returned.
        registerKeyboardListener();
        mVgQuestionOption.setVisibility(View.VISIBLE);
        mVgQuestionImage.setVisibility(View.GONE);
        mVgQuestionText.setVisibility(View.GONE);
        mBtRvIndex.setVisibility(View.VISIBLE);
        mRvQuestionIndex.setVisibility(View.VISIBLE);
        // Options are laid out in two columns. The index strip below scrolls horizontally with one
        // entry per question.
        mRvQuestionOptions.setLayoutManager(new GridLayoutManager(getContext(), 2));
        mRvQuestionOptions.addItemDecoration(new DividerItemDecoration(getContext(), GridLayoutManager.VERTICAL, R.drawable.grid_divider_white));
        mRvQuestionOptions.addItemDecoration(new DividerItemDecoration(getContext(), GridLayoutManager.HORIZONTAL, R.drawable.grid_divider_hor_white));
        mRvQuestionOptions.setHasFixedSize(false);
        mRvQuestionOptions.setNestedScrollingEnabled(false);
        mRvQuestionOptions.setItemViewCacheSize(12);
        mRvQuestionIndex.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        mRvQuestionIndex.setHasFixedSize(true);
        mRvQuestionIndex.setNestedScrollingEnabled(false);
        mRvQuestionIndex.setItemViewCacheSize(12);

        // Shows the first question. It must run after the views and layout managers above are in
        // place.
        nextQuestion();
    }

    /**
     * Moves to the next question and rebuilds the UI for its type, or submits the test once the
     * last question has been passed. With 3 questions, calls show indices 0, 1 and 2, and the
     * fourth call runs finishTest.
     */
    void nextQuestion() {
        hideKeyboard();
        mBtFormRetry.setVisibility(View.GONE);
        if (mIndex < mTest.questionsArray.size() - 1) {
            mIndex++;
            mBtFormAction.setEnabled(false);
            Question question = mTest.questionsArray.get(mIndex);
            // Clearing the fields fires the text watchers for the new mIndex. The counter resets
            // to the full limit and the stored textValue becomes empty, so each type branch below
            // sets the button state afterwards.
            mEtQuestionText.setText("");
            mEtQuestionTextArea.setText("");
            // The last question relabels the action button. The next press then reaches the
            // finishTest branch.
            if (mIndex == mTest.questionsArray.size() - 1) {
                mBtFormAction.setText(R.string.finish);
            }

            if (question.background != null) {
                // Values starting with "http" load remotely with a fallback drawable. Any other
                // value is looked up as a drawable resource name in the app package.
                if (question.background.startsWith("http")) {
                    Picasso.get()
                            .load(question.background)
                            .placeholder(R.drawable.dynamic_deco)
                            .error(R.drawable.dynamic_deco)
                            .into(mIvDeco);
                } else {
                    try {
                        int id = getContext().getResources().getIdentifier(question.background, "drawable", getContext().getPackageName());
                        mIvDeco.setImageResource(id);
                    } catch (Exception e) {

                    }
                }
            }

            if (question.icon != null) {
                if (question.icon.startsWith("http")) {
                    Picasso.get()
                            .load(question.icon)
                            .placeholder(R.drawable.dynamic_deco)
                            .error(R.drawable.dynamic_deco)
                            .into(mIvIcon);
                } else {
                    try {
                        int id = getContext().getResources().getIdentifier(question.icon, "drawable", getContext().getPackageName());
                        mIvIcon.setImageResource(id);
                    } catch (Exception e) {

                    }
                }
            }

            // The info button appears only for questions with an info title. The texts are set
            // either way.
            mBtInfo.setVisibility(TextUtils.isEmpty(question.infoTitle) ? View.GONE : View.VISIBLE);
            mTvInfoTitle.setText(question.infoTitle);
            mTvInfoText.setText(question.infoText);
            mTvFormTitle.setText(question.title);
            mTvFormSubtitle.setText(question.subtitle);
            if (question instanceof QuestionObjectMultipleOptions) {
                QuestionObjectMultipleOptions questionObjectMultipleOptions = ((QuestionObjectMultipleOptions) question);
                mTvQuestionOptionTitle.setText(questionObjectMultipleOptions.title);
                // Counter such as "0 / 3". It is shown only when an exact count above one is
                // required: min=max=3 shows it, while min=max=1 or min 1 and max 3 hide it.
                mTvQuestionIndex.setText(String.format("0 / %d", questionObjectMultipleOptions.maxNumSelections));
                mTvQuestionIndex.setVisibility(questionObjectMultipleOptions.maxNumSelections == questionObjectMultipleOptions.minNumSelections && questionObjectMultipleOptions.minNumSelections > 1 ? View.VISIBLE : View.GONE);
                mVgQuestionImage.setVisibility(View.GONE);
                mVgQuestionTextArea.setVisibility(View.GONE);
                mVgQuestionOption.setVisibility(View.VISIBLE);
                mVgQuestionText.setVisibility(View.GONE);
                mTvQuestionOptionTitle.setText(questionObjectMultipleOptions.question);
                if (mTest.isAutomaticTest) {
                    // In automatic mode the maximum is lowered to the minimum in the question
                    // object itself. With min 2 and max 4, the second selection advances the form.
                    questionObjectMultipleOptions.maxNumSelections = questionObjectMultipleOptions.minNumSelections;
                    mVgFormActions.setVisibility(View.GONE);
                    mRvQuestionIndex.setVisibility(View.VISIBLE);
                    mBtRvIndex.setVisibility(View.VISIBLE);
                } else {
                    mVgFormActions.setVisibility(View.VISIBLE);
                    mRvQuestionIndex.setVisibility(View.GONE);
                    mBtRvIndex.setVisibility(View.GONE);
                }
                mQuestionOptionAdapter = new QuestionOptionAdapter(questionObjectMultipleOptions.optionsArray, new OnOptionSelectedListener() {
                    @Override
                    public void onItemSelected(OptionObject optionObject) {
                        // The count is taken from the selected flags before this tap is applied.
                        int count = 0;
                        for (OptionObject o : questionObjectMultipleOptions.optionsArray) {
                            if (o.selected) {
                                count += 1;
                            }
                        }
                        // Exactly one answer works like a radio group. Matching is by optionID, so
                        // option ids must be unique, and selectedOptionsArray ends up holding only
                        // the tapped option.
                        if (questionObjectMultipleOptions.maxNumSelections == questionObjectMultipleOptions.minNumSelections && questionObjectMultipleOptions.maxNumSelections == 1) {
                            for (OptionObject o : questionObjectMultipleOptions.optionsArray) {
                                o.selected = optionObject.optionID.intValue() == o.optionID.intValue();
                                questionObjectMultipleOptions.selectedOptionsArray.clear();
                                questionObjectMultipleOptions.selectedOptionsArray.add(optionObject);
                            }
                            mBtFormAction.setEnabled(!mTest.isAutomaticTest);
                            if (mTest.isAutomaticTest) {
                                nextQuestion();
                            }
                        } else {
                            // Deselecting is always allowed. The button stays enabled only if the
                            // remaining count still meets the minimum.
                            if (optionObject.selected) {
                                optionObject.selected = false;
                                count -= 1;
                                questionObjectMultipleOptions.selectedOptionsArray.remove(optionObject);
                                mBtFormAction.setEnabled(!mTest.isAutomaticTest && count >= questionObjectMultipleOptions.minNumSelections);
                            } else {
                                // Selecting past the maximum is ignored. With max 3 and 3 already
                                // chosen, a fourth tap leaves count at 3.
                                if (count < questionObjectMultipleOptions.maxNumSelections) {
                                    optionObject.selected = true;
                                    count += 1;
                                    questionObjectMultipleOptions.selectedOptionsArray.add(optionObject);
                                }
                                mBtFormAction.setEnabled(!mTest.isAutomaticTest && count >= questionObjectMultipleOptions.minNumSelections);

                                // Automatic mode advances as soon as the maximum, which was
                                // lowered to the minimum earlier, is reached.
                                if (mTest.isAutomaticTest && count == questionObjectMultipleOptions.maxNumSelections) {
                                    nextQuestion();
                                }
                            }
                        }
                        mQuestionOptionAdapter.notifyDataSetChanged();
                        // Only the count digits are coloured. "2 / 3" colours one character, and
                        // "10 / 12" colours two.
                        Spannable span = new SpannableString(String.format("%d / %d", count, questionObjectMultipleOptions.maxNumSelections));
                        span.setSpan(new ForegroundColorSpan(ContextResourceHelper.getPrincipalColor(getContext())), 0,
                                String.valueOf(count).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mTvQuestionIndex.setText(span);
                    }
                });
                mRvQuestionOptions.setAdapter(mQuestionOptionAdapter);
            } else if (question instanceof QuestionObjectTextField) {
                mTvQuestionTextTitle.setText(question.title);
                mVgQuestionImage.setVisibility(View.GONE);
                mVgQuestionOption.setVisibility(View.GONE);
                mVgQuestionTextArea.setVisibility(View.GONE);
                mVgQuestionText.setVisibility(View.VISIBLE);
                mVgFormActions.setVisibility(View.VISIBLE);
                mRvQuestionIndex.setVisibility(View.GONE);
                mBtRvIndex.setVisibility(View.GONE);
                QuestionObjectTextField questionObjectTextField = (QuestionObjectTextField) mTest.questionsArray.get(mIndex);
                try {
                    // An invalid expression falls back to ".*" so the field still accepts input.
                    // The single-line pattern is case-insensitive.
                    mPattern = Pattern.compile(questionObjectTextField.regularExpression, Pattern.CASE_INSENSITIVE);
                } catch (Exception e) {
                    mPattern = Pattern.compile(".*");
                }
                mEtQuestionText.setHint(questionObjectTextField.placeHolder);
                mTvQuestionTextTitle.setText(questionObjectTextField.question);
                // Re-disabled after the pattern is set, because the earlier setText("") ran the
                // watcher against the previous pattern.
                mBtFormAction.setEnabled(false);
            } else if (question instanceof QuestionObjectTextView) {
                mTvQuestionTextAreaTitle.setText(question.title);
                mVgQuestionImage.setVisibility(View.GONE);
                mVgQuestionOption.setVisibility(View.GONE);
                mVgQuestionText.setVisibility(View.GONE);
                mVgQuestionTextArea.setVisibility(View.VISIBLE);
                mVgFormActions.setVisibility(View.VISIBLE);
                mRvQuestionIndex.setVisibility(View.GONE);
                mBtRvIndex.setVisibility(View.GONE);
                QuestionObjectTextView questionObjectTextView = (QuestionObjectTextView) mTest.questionsArray.get(mIndex);
                try {
                    // This pattern is compiled without the case-insensitive flag that the
                    // single-line field uses.
                    mPattern = Pattern.compile(questionObjectTextView.regularExpression);
                } catch (Exception e) {
                    mPattern = Pattern.compile(".*");
                }
                mEtQuestionTextArea.setHint(questionObjectTextView.placeHolder);
                mTvQuestionTextAreaTitle.setText(questionObjectTextView.question);
                mBtFormAction.setEnabled(false);
            } else if (question instanceof QuestionObjectBooking) {
                QuestionObjectBooking questionObjectBooking = ((QuestionObjectBooking) question);
                // The slot request is asynchronous. bindBookingQuestion shows the current options
                // right away, and the reply later replaces the list in the adapter. Each booking
                // question's first request starts with no cursor.
                mTimestamp = null;
                requestSlots(questionObjectBooking.productId);
                bindBookingQuestion();
            }

            // Rebuilds the progress strip on every step. With 5 questions at mIndex 2, entries 1–2
            // are previous, 3 is current and 4–5 are next.
            List<QuestionIndex> indices = new ArrayList<>();
            for (int i = 1; i <= mTest.questionsArray.size(); i++) {
                QuestionIndex qi = new QuestionIndex();
                qi.index = i;
                if (qi.index - 1 < mIndex) {
                    qi.status = QuestionIndex.STATUS_PREV;
                } else if (qi.index - 1 == mIndex) {
                    qi.status = QuestionIndex.STATUS_CURRENT;
                } else {
                    qi.status = QuestionIndex.STATUS_NEXT;
                }
                indices.add(qi);
            }
            mRvQuestionIndex.setAdapter(new QuestionIndexAdapter(indices));
            // Scrolls to the entry before the current one: at mIndex 3 it scrolls to position 2.
            mRvQuestionIndex.scrollToPosition(mIndex - 1);
        } else {
            finishTest();
        }
    }

    /**
     * Loads one page of available hours for the product and appends it to the booking question's
     * options, or replaces them with the first page. A failed request hides the progress and shows
     * an error toast, and leaves the list unchanged.
     */
    private void requestSlots(long productId) {
        // Captured when the request is made, so a reply to a cursorless request replaces the
        // options instead of appending to them.
        boolean firstPage = mTimestamp == null;
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    showProgressDialog(false);
                    JSONObject result = new JSONObject(response);
                    if (result.optBoolean("success")) {
                        // The cursor advances on any successful reply, even an empty one.
                        // org.json's optLong gives 0 if "timestamp" is missing, and 0 no longer
                        // counts as a first page.
                        mTimestamp = result.optLong("timestamp");
                        JSONArray jsonHourRangeArray = result.optJSONArray("hour_ranges");
                        List<BookingCategoryHour.AvailableDate.HourRange> items = new ArrayList<>();
                        if (jsonHourRangeArray != null) {
                            for (int i = 0; i < jsonHourRangeArray.length(); i++) {
                                BookingCategoryHour.AvailableDate.HourRange item = JSONParser.parseHourRange(jsonHourRangeArray.optJSONObject(i));
                                items.add(item);
                            }
                        }
                        // For example, 4 or 8 ranges give true, and 0 or 3 give false.
                        mHasMoreItems = jsonHourRangeArray != null && jsonHourRangeArray.length() > 0 && jsonHourRangeArray.length() % PAGE_SIZE == 0;
                        // The options go to whatever question mIndex points to when the reply
                        // arrives.
                        QuestionObjectBooking questionObjectBooking = (QuestionObjectBooking) mTest.questionsArray.get(mIndex);
                        // Replacing optionsArray drops any options and selections that were there
                        // before the first page.
                        if (firstPage) {
                            questionObjectBooking.optionsArray = new ArrayList<>();
                        }
                        for (BookingCategoryHour.AvailableDate.HourRange range : items) {
                            // Ids continue from the current size, so they stay unique across
                            // pages. After a first page of 4, the next page's options get ids 5 to
                            // 8.
                            questionObjectBooking.optionsArray.add(new OptionObject(questionObjectBooking.optionsArray.size() + 1, range.start, range.bookingInfo.params.employeeUserId));
                        }
                        // The trailing null entry is the "load more" item
                        List<OptionObject> items1 = new ArrayList<>(questionObjectBooking.optionsArray);
                        items1.add(null);
                        // Updates the adapter that bindBookingQuestion created, since the reply
                        // arrives after binding.
                        mQuestionOptionAdapter.setList(items1);
                    } else {
                        Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String errorMessage) {
                try {
                    showProgressDialog(false);
                    Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                } catch (Exception e) {

                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });

        // A null cursor requests the first page, and the stored timestamp requests the page after
        // it.
        httpClient.nextServiceAvailableHours(productId, PAGE_SIZE, mTimestamp);
    }

    /**
     * Submits the collected answers. Only a reply with success true marks the test finished and
     * shows the finished panel. Any other outcome shows an error toast, and the user stays on the
     * last question with a finish button that calls this again.
     */
    private void finishTest() {

        try {
            HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
                @Override
                public void requestDidStart() {
                    showProgressDialog(true);
                }

                @Override
                public void requestDidFinishOK(String response) {
                    try {
                        showProgressDialog(false);
                        JSONObject result = new JSONObject(response);
                        if (result.optBoolean("success")) {
                            Log.d("TESTRESULT", mTest.saveResult().toString());
                            mFinishted = true;
                            mVgFormFinished.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {
                        Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void requestDidFailed(String errorMessage) {
                    try {
                        showProgressDialog(false);
                        Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {

                    }
                }

                @Override
                public boolean shouldAbort() {
                    return false;
                }
            });

            // The role sent with the form comes from the stored customer-mode flag.
            String subscriptionType = SharedPreferencesHelper.isCustomerMode() ? "customer" : "employee";

            httpClient.dynamicFormSave(mTest.saveResult(), subscriptionType);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the booking question's current options in the option grid. It expects optionsArray to
     * be non-null, and it sets up the same selection rules as multiple-option questions, plus a
     * trailing load-more entry.
     */
    void bindBookingQuestion() {
        QuestionObjectBooking questionObjectBooking = (QuestionObjectBooking) mTest.questionsArray.get(mIndex);
        mTvQuestionOptionTitle.setText(questionObjectBooking.title);
        mTvQuestionIndex.setText(String.format("0 / %d", questionObjectBooking.maxNumSelections));
        mTvQuestionIndex.setVisibility(questionObjectBooking.maxNumSelections == questionObjectBooking.minNumSelections && questionObjectBooking.minNumSelections > 1 ? View.VISIBLE : View.GONE);
        mVgQuestionImage.setVisibility(View.GONE);
        mVgQuestionTextArea.setVisibility(View.GONE);
        mVgQuestionOption.setVisibility(View.VISIBLE);
        mVgQuestionText.setVisibility(View.GONE);
        mTvQuestionOptionTitle.setText(questionObjectBooking.question);
        if (mTest.isAutomaticTest) {
            // As with option questions, automatic mode caps the maximum at the minimum in the
            // question object itself.
            questionObjectBooking.maxNumSelections = questionObjectBooking.minNumSelections;
            mVgFormActions.setVisibility(View.GONE);
            mRvQuestionIndex.setVisibility(View.VISIBLE);
            mBtRvIndex.setVisibility(View.VISIBLE);
        } else {
            mVgFormActions.setVisibility(View.VISIBLE);
            mRvQuestionIndex.setVisibility(View.GONE);
            mBtRvIndex.setVisibility(View.GONE);
        }
        // The trailing null entry is the "load more" item
        List<OptionObject> items = new ArrayList<>(questionObjectBooking.optionsArray);
        items.add(null);
        // A null item is the load-more entry: tapping it fetches the next page with the stored
        // cursor. Any other item goes through the selection rules.
        mQuestionOptionAdapter = new QuestionOptionAdapter(items, optionObject -> {
            if (optionObject != null) {
                int count = 0;
                for (OptionObject o : questionObjectBooking.optionsArray) {
                    if (o.selected) {
                        count += 1;
                    }
                }
                if (questionObjectBooking.maxNumSelections == questionObjectBooking.minNumSelections && questionObjectBooking.maxNumSelections == 1) {
                    for (OptionObject o : questionObjectBooking.optionsArray) {
                        o.selected = optionObject.optionID.intValue() == o.optionID.intValue();
                        questionObjectBooking.selectedOptionsArray.clear();
                        questionObjectBooking.selectedOptionsArray.add(optionObject);
                    }
                    mBtFormAction.setEnabled(!mTest.isAutomaticTest);
                    if (mTest.isAutomaticTest) {
                        // In automatic mode, a single-slot choice books immediately, and
                        // createBooking advances when the booking succeeds.
                        createBooking();
                    }
                } else {
                    if (optionObject.selected) {
                        optionObject.selected = false;
                        count -= 1;
                        questionObjectBooking.selectedOptionsArray.remove(optionObject);
                        mBtFormAction.setEnabled(!mTest.isAutomaticTest && count >= questionObjectBooking.minNumSelections);
                    } else {
                        if (count < questionObjectBooking.maxNumSelections) {
                            optionObject.selected = true;
                            count += 1;
                            questionObjectBooking.selectedOptionsArray.add(optionObject);
                        }
                        mBtFormAction.setEnabled(!mTest.isAutomaticTest && count >= questionObjectBooking.minNumSelections);

                        if (mTest.isAutomaticTest && count == questionObjectBooking.maxNumSelections) {
                            nextQuestion();
                        }
                    }
                }
                mQuestionOptionAdapter.notifyDataSetChanged();
                Spannable span = new SpannableString(String.format("%d / %d", count, questionObjectBooking.maxNumSelections));
                span.setSpan(new ForegroundColorSpan(ContextResourceHelper.getPrincipalColor(getContext())), 0,
                        String.valueOf(count).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mTvQuestionIndex.setText(span);
            } else {
                requestSlots(questionObjectBooking.productId);
            }
        });
        mRvQuestionOptions.setAdapter(mQuestionOptionAdapter);
    }

    /**
     * Books the first selected slot, using its date and employee. selectedOptionsArray must be
     * non-empty. Success stores the returned booking id and advances. A rejection shows the retry
     * button and an error dialog, and the form stays on this question.
     */
    private void createBooking() {
        QuestionObjectBooking questionObjectBooking = (QuestionObjectBooking) mTest.questionsArray.get(mIndex);
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String res) {
                try {
                    JSONObject response = new JSONObject(res);
                    // The progress dialog is hidden in both the success and the rejection branch.
                    if (response.optBoolean("success")) {
                        showProgressDialog(false);

                        ((QuestionObjectBooking) mTest.questionsArray.get(mIndex)).bookingID = response.optJSONObject("booking").optLong("id");
                        nextQuestion();
                    } else {
                        // After a rejection, the action bar and the retry button are shown. Retry
                        // books again, while the enabled action button now goes straight to
                        // nextQuestion.
                        mVgFormActions.setVisibility(View.VISIBLE);
                        mBtFormRetry.setVisibility(View.VISIBLE);
                        mBtFormAction.setEnabled(true);
                        showProgressDialog(false);
                        String errorMessage = "";
                        try {
                            JSONArray errors = response.optJSONArray("errors");
                            // The dialog shows the server's first error text when there is one. A
                            // missing or empty errors array falls back to the fixed message below.
                            errorMessage = errors.getString(0);
                        } catch (Exception e) {

                        }
                        if (TextUtils.isEmpty(errorMessage)) {
                            errorMessage = "Error creando reserva";
                        }
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setMessage(errorMessage)
                                .setTitle("Error")
                                .setCancelable(false)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                } catch (Exception ignored) {
                    // An unparseable reply is treated like a rejection: the retry button and the
                    // fixed error message are shown.
                    mVgFormActions.setVisibility(View.VISIBLE);
                    mBtFormRetry.setVisibility(View.VISIBLE);
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage("Error creando reserva")
                            .setTitle("Error")
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }

            @Override
            public void requestDidFailed(String errorMessage) {
                try {
                    showProgressDialog(false);
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage("Error creando reserva")
                            .setTitle("Error")
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                } catch (Exception ignored) {

                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        // The slot's date is sent in the pattern "dd/MM/yyyy '·' HH:mm:ssZZZ", with the time zone
        // offset at the end.
        httpClient.createBooking(questionObjectBooking.bookingConfigurationId,
                1,
                new SimpleDateFormat("dd/MM/yyyy '·' HH:mm:ssZZZ").format(questionObjectBooking.selectedOptionsArray.get(0).date),
                questionObjectBooking.productId,
                questionObjectBooking.selectedOptionsArray.get(0).employeeUserId,
                null,
                1,
                false,
                null,
                null);
    }
}
