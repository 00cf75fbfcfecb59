/*
 * Shows a list of replacement requests loaded over HTTP, filtered by one of three option buttons,
 * and lets the user accept or cancel a single entry through a confirmation dialog. onCreateView
 * wires the filter header and buttons, and each button stores a filter code in mOption before
 * calling requestReplacements. onViewCreated builds the adapter with the accept and cancel
 * handlers and then makes the first request. requestReplacements parses the "replacements" array
 * of the reply into Replacement objects, gives them to the adapter and toggles the empty-state
 * layout. Accept and cancel each send a request for one item and apply only the first element of
 * the reply through updateItemStatus.
 */
package es.ellarix.gymup.ui.fragments;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.model.Replacement;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.adapter.OnReplacementFragmentInteractionListener;
import es.ellarix.gymup.ui.adapter.ReplacementAdapter;
import es.ellarix.gymup.ui.decorator.DividerItemDecoration;
import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.calendar.CalendarDay;
import es.ellarix.gymup.ui.views.calendar.MaterialCalendarView;
import es.ellarix.gymup.ui.views.calendar.OnDateSelectedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReplacementsFragment extends BaseFragment implements OnDateSelectedListener {

    /**
     * Created in onViewCreated with an empty list, so any path that calls requestReplacements
     * before that point would have no adapter to fill.
     */
    private ReplacementAdapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Rebuilt as a new list on every successful list reply, so it holds only the latest fetch.
     */
    private List<Replacement> mReplacements;

    /**
     * Sent as the third argument of every list request, always with 0 as the fourth, so each
     * request asks for the same slice whatever was loaded before.
     */
    public final static int PAGE_LENGTH = 20;
    /**
     * Filter code sent with every list request: 0 for the all-states button, 1 for my-requests and
     * 2 for the other button; onViewCreated resets it to 0.
     */
    private int mOption;
    /**
     * Sent as the second argument of every list request; it is set to 0 in onViewCreated and is
     * not changed anywhere else here.
     */
    private int mState;


    @SuppressWarnings({"SameParameterValue"})
    public static ReplacementsFragment newInstance() {
        ReplacementsFragment fragment = new ReplacementsFragment();
        // The bundle stays empty, but setArguments still leaves the fragment with a non-null
        // arguments bundle.
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    public ReplacementsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_replacements, container, false);
        mRecyclerView = root.findViewById(R.id.rv_replacements);

        ImageView searchIconView = root.findViewById(R.id.iv_replacements_search);

        // The icon bitmap is run through getPrincipalColorBitmap on a worker thread, and the
        // result is posted back to the main looper, because views may only be changed on the main
        // thread.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        android.os.Handler handler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {
            // The cast needs the icon's drawable to be a BitmapDrawable; any other drawable type
            // throws ClassCastException on the worker thread.
            Bitmap inputBitmap = ((BitmapDrawable) searchIconView.getDrawable()).getBitmap();
            Bitmap outputBitmap = ContextResourceHelper.getPrincipalColorBitmap(root.getContext(), inputBitmap);

            handler.post(() -> {
                searchIconView.setImageBitmap(outputBitmap);
            });

        });
        // shutdown lets the single queued task finish but accepts no new work, so the worker
        // thread ends once the icon is done.
        executorService.shutdown();

        Button checkAllButton = root.findViewById(R.id.bt_replacements_check_all);
        ContextResourceHelper.preparePrincipalColorButton(root.getContext(), (CustomButton) checkAllButton);
        // Re-clicks the all-states button, so this runs the shared button listener: it selects
        // that button, hides the options, copies its label into the filter text, sets mOption to 0
        // and reloads.
        checkAllButton.setOnClickListener(view -> {
            CustomButton allTheStateButton = root.findViewById(R.id.bt_replacements_all_the_states);
            allTheStateButton.performClick();
        });

        View headerView = root.findViewById(R.id.la_replacemnts_header);
        View arrowView = root.findViewById(R.id.tv_replacements_arrow);
        View optionsLayout = root.findViewById(R.id.la_replacements_options);

        CustomButton allTheStateButton = root.findViewById(R.id.bt_replacements_all_the_states);
        CustomButton myRequestButton = root.findViewById(R.id.bt_replacements_my_requests);
        CustomButton otherCustomButton = root.findViewById(R.id.bt_replacements_other);

        TextView filterTextView = root.findViewById(R.id.tv_replacments_filter);

        // A ColorStateList uses the first state set that matches, so a selected or pressed button
        // gets the principal colour and any other state falls through to the empty set and gets
        // white.
        final ColorStateList backgroundTintListSelected = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_selected},
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                },
                new int[]{
                        ContextResourceHelper.getPrincipalColor(getContext()),
                        ContextResourceHelper.getPrincipalColor(getContext()),
                        Color.WHITE,
                }
        );

        // Paired with the background list above: white text on a selected or pressed button, light
        // grey text on the white unselected background.
        final ColorStateList textColorWhiteSelected = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_selected},
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                },
                new int[]{
                        Color.WHITE,
                        Color.WHITE,
                        Color.parseColor("#cbcbcb"),
                }
        );

        allTheStateButton.setTextColor(textColorWhiteSelected);
        allTheStateButton.setBackgroundTintList(backgroundTintListSelected);

        myRequestButton.setBackgroundTintList(backgroundTintListSelected);
        myRequestButton.setTextColor(textColorWhiteSelected);

        otherCustomButton.setBackgroundTintList(backgroundTintListSelected);
        otherCustomButton.setTextColor(textColorWhiteSelected);

        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clearing all three buttons and then selecting the clicked one keeps exactly one
                // filter highlighted.
                allTheStateButton.setSelected(false);
                myRequestButton.setSelected(false);
                otherCustomButton.setSelected(false);

                view.setSelected(true);
                optionsLayout.setVisibility(View.GONE);

                // Copies the clicked button's label into the collapsed header so it shows the
                // active filter.
                filterTextView.setText(((Button) view).getText());

                // Matched on view id, so a button whose id is not listed keeps the previous
                // mOption but still triggers a reload.
                if (view.getId() == R.id.bt_replacements_all_the_states) {
                    mOption = 0;
                } else if (view.getId() == R.id.bt_replacements_my_requests) {
                    mOption = 1;
                } else if (view.getId() == R.id.bt_replacements_other) {
                    mOption = 2;
                }
                requestReplacements();
            }
        };

        // Set before any click so the all-states filter matches the mOption value of 0 that
        // onViewCreated uses for the first request.
        allTheStateButton.setSelected(true);
        allTheStateButton.setOnClickListener(buttonListener);
        myRequestButton.setOnClickListener(buttonListener);
        otherCustomButton.setOnClickListener(buttonListener);

        // Toggles the options panel, and the arrow is turned 180 degrees while the panel is open
        // and back to 0 when it closes.
        headerView.setOnClickListener(view -> {
            if (optionsLayout.getVisibility() == View.VISIBLE) {
                //collapse
                arrowView.setRotation(0);
                optionsLayout.setVisibility(View.GONE);
            } else {
                //expand
                arrowView.setRotation(180);
                optionsLayout.setVisibility(View.VISIBLE);
            }
        });

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hides both progress indicators first; requestReplacements at the end of this method
        // shows them again for the first load.
        showProgressDialog(false);
        ((MainActivity) getActivity()).showProgress(false);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));


        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL, R.drawable.permission_divider));

        // The adapter starts empty and is filled only by requestReplacements through setList;
        // selecting an item does nothing.
        mAdapter = new ReplacementAdapter(new ArrayList<>(), new OnReplacementFragmentInteractionListener() {
            @Override
            public void onItemSelected(Replacement item) {

            }

            @Override
            public void onItemAccept(Replacement item) {
                // On OK the accept request is sent for this item's id and type, and a reply with
                // at least one entry replaces this row's status through updateItemStatus.
                ConfirmationDialog.ConfirmationDialogListener dialogListener = new ConfirmationDialog.ConfirmationDialogListener() {
                    @Override
                    public void onOkClick(ConfirmationDialog dialog) {
                        dialog.dismiss();
                        String requestType = item.replacementType;

                        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
                            @Override
                            public void requestDidStart() {
                                showProgressDialog(true);
                            }

                            @Override
                            public boolean shouldAbort() {
                                return false;
                            }

                            @Override
                            public void requestDidFailed(String message_error) {
                                showProgressDialog(false);
                            }

                            @Override
                            public void requestDidFinishOK(String json_string) {
                                try {
                                    showProgressDialog(false);


                                    JSONObject json_root = new JSONObject(json_string);
                                    JSONArray jsonItems = json_root.getJSONArray("replacements");
                                    // An empty "replacements" array leaves the adapter unchanged;
                                    // any JSON or parse error is only printed and the list stays
                                    // as it was.
                                    if (jsonItems.length() > 0) {

                                        JSONObject jsonReplacement = jsonItems.getJSONObject(0);

                                        Replacement newRepl = JSONParser.parseReplacement(jsonReplacement);
                                        mAdapter.updateItemStatus(newRepl);

                                        dialog.dismiss();
                                    }

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                        httpClient.substitutionRequest(item.replacementId, requestType);
                    }

                    @Override
                    public void onCancelClick(ConfirmationDialog dialog) {
                        dialog.dismiss();
                    }
                };
                String message1 = "";
                String rangeDate;
                // Items of type "event_session" get the line1_es text built from the subtitle's
                // additional field; every other type gets the line1_ts text built from item.date.
                if (item.replacementType.equals("event_session")) {
                    message1 = getString(R.string.accept_replacement_dialog_line1_es);
                    rangeDate = item.replacementSubtitle.additional;
                        // The regex inserts " a las " between a dd/dd date and a time, so "12/05
                        // 10:30" becomes "12/05 a las 10:30"; the unescaped dot accepts any
                        // separator in the time.
                        rangeDate = rangeDate.replaceAll("(\\d\\d/\\d\\d) (\\d\\d.\\d\\d)","$1 a las $2");
                    // The format string receives three values in order: the role, the date range
                    // and the requester.
                    message1 = String.format(message1, item.replacementSubtitle.activityRole, rangeDate, item.replacementSubtitle.requester);
                } else {
                    message1 = getString(R.string.accept_replacement_dialog_line1_ts);
                    // The date uses the default locale's short weekday, and every hyphen in
                    // additional becomes "a", so "10:00 - 11:00" turns into "10:00 a 11:00".
                    rangeDate = new SimpleDateFormat("EEE dd/MM").format(item.date) + " de " + item.replacementSubtitle.additional.replace("-", "a");
                    message1 = String.format(message1, item.replacementSubtitle.activityRole, rangeDate, item.replacementSubtitle.requester);
                }
                // The role and the date range are passed in the array given to getSpannableString;
                // the second line gets an empty array.
                SpannableString ssMessage1 = ContextResourceHelper.getSpannableString(getContext(), message1, new String[]{item.replacementSubtitle.activityRole, rangeDate});

                String message2 = getString(R.string.accept_replacement_dialog_line2);
                SpannableString ssMessage2 = ContextResourceHelper.getSpannableString(getContext(), message2, new String[]{});

                ConfirmationDialog dialog = ConfirmationDialog.newInstance(
                        dialogListener,
                        getString(R.string.accept_replacement_dialog_title),//title
                        ssMessage1,//line1
                        ssMessage2,//line2
                        getString(R.string.accept),//Ok text
                        getString(R.string.cancel),//cancel text
                        Color.parseColor(item.color), Color.parseColor(item.color));
                dialog.show(getParentFragmentManager(), "dialog");
            }

            @Override
            public void onItemCancel(Replacement item) {
                // Works like the accept flow but calls cancelRequest, and its reply is handled the
                // same way: the first entry updates this row's status.
                ConfirmationDialog.ConfirmationDialogListener dialogListener = new ConfirmationDialog.ConfirmationDialogListener() {
                    @Override
                    public void onOkClick(ConfirmationDialog dialog) {
                        dialog.dismiss();
                        String requestType = item.replacementType;

                        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
                            @Override
                            public void requestDidStart() {
                                showProgressDialog(true);
                            }

                            @Override
                            public boolean shouldAbort() {
                                return false;
                            }

                            @Override
                            public void requestDidFailed(String message_error) {
                                showProgressDialog(false);
                            }

                            @Override
                            public void requestDidFinishOK(String json_string) {
                                try {
                                    showProgressDialog(false);

                                    JSONObject json_root = new JSONObject(json_string);
                                    JSONArray jsonItems = json_root.getJSONArray("replacements");

                                    // As with accept, an empty array or an exception leaves the
                                    // row unchanged, and the only trace of an error is the printed
                                    // stack trace.
                                    if (jsonItems.length() > 0) {
                                        JSONObject jsonReplacement = jsonItems.getJSONObject(0);

                                        Replacement newRepl = JSONParser.parseReplacement(jsonReplacement);
                                        mAdapter.updateItemStatus(newRepl);

                                        dialog.dismiss();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                        httpClient.cancelRequest(item.replacementId, requestType);
                    }

                    @Override
                    public void onCancelClick(ConfirmationDialog dialog) {
                        dialog.dismiss();
                    }
                };
                String message1 = "";
                if (item.replacementType.equals("event_session")) {
                    // Same date rewriting as the accept dialog, but here the format string gets
                    // only the role and the date range, with no requester.
                    String rangeDate = item.replacementSubtitle.additional.replaceAll("(\\d\\d/\\d\\d) (\\d\\d.\\d\\d)","$1 a las $2");
                    message1 = String.format(getString(R.string.cancel_replacement_dialog_line1_es), item.replacementSubtitle.activityRole, rangeDate);
                } else {
                    String rangeDate = new SimpleDateFormat("EEE dd/MM").format(item.date) + " de " + item.replacementSubtitle.additional.replace("-", "a");

                    message1 = String.format(getString(R.string.cancel_replacement_dialog_line1_ts), item.replacementSubtitle.activityRole, rangeDate);
                }
                // Unlike the accept dialog, nothing is passed for highlighting here, and the
                // colours are the fixed salmon resource rather than the item's own colour.
                SpannableString ssMessage1 = ContextResourceHelper.getSpannableString(getContext(), message1, new String[]{});

                String message2 = getString(R.string.cancel_replacement_dialog_line2);
                SpannableString ssMessage2 = ContextResourceHelper.getSpannableString(getContext(), message2, new String[]{});

                ConfirmationDialog dialog = ConfirmationDialog.newInstance(
                        dialogListener,
                        getString(R.string.cancel_replacement_dialog_title),//title
                        ssMessage1, //line1
                        ssMessage2,//line2
                        getString(R.string.cancel_replacement_dialog_ok),//Ok text
                        getString(R.string.cancel_replacement_dialog_cancel),//cancel text
                        ContextCompat.getColor(getContext(), R.color.salmon), ContextCompat.getColor(getContext(), R.color.salmon));
                dialog.show(getParentFragmentManager(), "dialog");
            }
        });

        // getView() returns the same root that was passed in as view, because this runs after
        // onCreateView has returned.
        NestedScrollView scrollView = getView().findViewById(R.id.sv);
        // Descendants of the scroll view never take focus
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        mRecyclerView.setAdapter(mAdapter);

        // Both values are reset on every view creation, so a recreated view always starts on the
        // all-states filter with state 0.
        mOption = 0;
        mState = 0;
        requestReplacements();
    }

    private void requestReplacements() {
        // Both progress indicators are shown here rather than in requestDidStart, and each
        // listener path hides them again.
        showProgressDialog(true);
        ((MainActivity) getActivity()).showProgress(true);

        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }

            @Override
            public void requestDidFinishOK(String json_string) {
                try {
                    showProgressDialog(false);
                    ((MainActivity) getActivity()).showProgress(false);

                    // The list is replaced before parsing starts, so if parsing throws, the
                    // adapter still gets the items read before the error, or an empty list if the
                    // root object could not be read.
                    mReplacements = new ArrayList<>();
                    JSONObject json_root = new JSONObject(json_string);
                    JSONArray json_array = json_root.getJSONArray("replacements");

                    for (int i = 0; i < json_array.length(); ++i) {
                        JSONObject jsObj = json_array.getJSONObject(i);

                        Replacement replacement = JSONParser.parseReplacement(jsObj);

                        mReplacements.add(replacement);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }


                // The reply can arrive after the fragment's view has been destroyed; returning
                // here keeps the code below from looking up views in a null hierarchy.
                if (getView() == null) {
                    return;
                }
                mAdapter.setList(mReplacements);
                // The no-replacements layout is shown only when the parsed list is empty,
                // including the case where parsing failed.
                getView().findViewById(R.id.la_replacements_no_replacements).setVisibility(mReplacements.size() > 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void requestDidFailed(String message_error) {
                try {
                    showProgressDialog(false);
                    // On failure the activity is checked for null before the cast, and any
                    // exception from hiding the progress indicators is ignored, so a late failure
                    // callback does not crash; the list stays as it was.
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).showProgress(false);
                    }
                } catch (Exception ignored) {

                }
            }
        });
        // Reads mOption and mState at call time, so the filter button chosen last decides which
        // list comes back.
        httpClient.replacements(mOption, mState, PAGE_LENGTH, 0);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();

        // Reloads with whatever filter is currently in mOption, keeping the user's selection.
        requestReplacements();
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * Required by OnDateSelectedListener; neither calendar callback takes any action in this
     * fragment.
     */
    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {

    }

    @Override
    public void onDateLongClick(MaterialCalendarView widget, CalendarDay date) {

    }
}
