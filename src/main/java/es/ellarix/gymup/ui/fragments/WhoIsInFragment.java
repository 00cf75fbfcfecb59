/*
 * A dialog fragment that lists check-in records for one business, a page at a time, under a header
 * with state toggles, a text search and a business picker. Every filter change updates the
 * adapter's shared header info, repaints row 0, resets offset to 0 and calls requestData. A
 * request at offset 0 installs a fresh HTTP listener, and replies reaching an older listener are
 * dropped. Reaching the last row loads the next page through the same listener, appending to the
 * list. Closing through either cancel control or a dismiss reports to the listener.
 */
package es.ellarix.gymup.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.model.Business;
import es.ellarix.gymup.model.CheckInsData;
import es.ellarix.gymup.model.InOutsResponse;
import es.ellarix.gymup.ui.adapter.OnWhoIsInFragmentInteractionListener;
import es.ellarix.gymup.ui.adapter.WhoIsInAdapter;
import es.ellarix.gymup.ui.decorator.DividerItemDecoration;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Use the {@link WhoIsInFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WhoIsInFragment extends BaseDialogFragment {

    /**
     * Set only by newInstance and never written to the arguments bundle; the cancel handlers null
     * it after calling onClose so onDismiss does not report a second time.
     */
    WhoIsInFragmentListener mListener;

    private SharedPreferences sharedPreferences;

    /**
     * Count of rows already loaded, sent as the paging offset; 0 means the next reply replaces the
     * list instead of extending it.
     */
    private int offset = 0;
    private static final int PAGE_SIZE = 16;
    /**
     * Reply being accumulated; its checkInsData list grows with each appended page.
     */
    private InOutsResponse checkInsData;

    private List<Business> businesses;
    private WhoIsInAdapter mAdapter;
    private Business mSelectedBusiness;
    private RecyclerView mRecyclerView;
    /**
     * Listener of the current query; replacing it makes replies to earlier queries fail the
     * identity check in requestDidFinishOK.
     */
    private HttpClient.HttpClientListener mClientListener;
    /**
     * Sent unchanged to whoIsIn and mirrored into the header info.
     */
    private int state = 0; // 0 all, 1 working, 2 permission, 4 out
    /**
     * Stops onLastItemReached from starting a second page load while one is pending; both reply
     * callbacks clear it.
     */
    private boolean requestingData = false;
    /**
     * Recomputed after each successful reply; stays true until a reply shows that nothing more is
     * left to load.
     */
    private boolean moreData = true;
    private ViewGroup mVgBusinessOptions;
    private Button mBtLastSelectedBusiness;
    private String mFilter;

    public static WhoIsInFragment newInstance(WhoIsInFragmentListener listener) {
        WhoIsInFragment fragment = new WhoIsInFragment();
        fragment.mListener = listener;
        return fragment;
    }

    public WhoIsInFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null gives the fragment no view, so onViewCreated and its setup do not run.
        if (closedAfterProcessEnd(mListener))
            return null;
        View rootView = inflater.inflate(R.layout.fragment_who_is_in, container, false);
        mRecyclerView = rootView.findViewById(R.id.rv_who_is_in);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // onClose is called before the field is nulled, so the later onDismiss finds no listener
        // and stays silent.
        getView().findViewById(R.id.ibt_cancel).setOnClickListener(view1 -> {
            mListener.onClose(WhoIsInFragment.this);
            mListener = null;
        });

        getView().findViewById(R.id.iv_cancel_big).setOnClickListener(view1 -> {
            mListener.onClose(WhoIsInFragment.this);
            mListener = null;
        });

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());


        // Init recycler view
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(),
                LinearLayoutManager.VERTICAL, R.drawable.permission_divider));
        // The same list feeds the header info and the option buttons built below, so their order
        // matches.
        businesses = SharedPreferencesHelper.supervisedOrWorkingBusinesses();
        WhoIsInAdapter.HeaderInfo headerInfo = new WhoIsInAdapter.HeaderInfo();
        headerInfo.state = 0;
        headerInfo.businesses = businesses;
        headerInfo.mSelectedBusiness = mSelectedBusiness;
        headerInfo.mBusinessCollapsed = true;
        // Starts with no rows; the first reply fills it through setList.
        mAdapter = new WhoIsInAdapter(headerInfo, new ArrayList<>(), 0, new OnWhoIsInFragmentInteractionListener() {

            @Override
            public void onItemSelected(CheckInsData checkInsData) {
            }

            @Override
            public void onLastItemReached() {
                // Both flags must allow it: a pending request or a finished list blocks extra page
                // loads.
                if (moreData && !requestingData)
                    requestData();
            }

            @Override
            public void onPermissionEmployeesClick() {

                // Toggle: from 1, pressing this gives 2; pressing it again gives 0, which shows
                // all states.
                if (state != 2)
                    state = 2;
                else state = 0;

                mAdapter.getmHeaderInfo().state = state;
                mAdapter.notifyItemChanged(0);

                // Resetting the offset makes requestData install a new listener, so the new list
                // replaces the old one.
                offset = 0;
                requestData();
            }

            @Override
            public void onWorkingEmployeesClick() {

                if (state != 1)
                    state = 1;
                else state = 0;

                mAdapter.getmHeaderInfo().state = state;
                mAdapter.notifyItemChanged(0);

                offset = 0;
                requestData();

            }

            @Override
            public void onOutEmployeesClick() {
                if (state != 4)
                    state = 4;
                else state = 0;

                mAdapter.getmHeaderInfo().state = state;
                mAdapter.notifyItemChanged(0);

                offset = 0;
                requestData();
            }

            @Override
            public void onUnCollapseBusinessFilter() {
                // Scrolls to the top first, so the header row that owns the options is on screen;
                // mVgBusinessOptions is assigned further down, before any click can arrive.
                mRecyclerView.scrollToPosition(0);
                mVgBusinessOptions.setVisibility(View.VISIBLE);
                mAdapter.getmHeaderInfo().mBusinessCollapsed = false;
                mAdapter.notifyItemChanged(0);
            }

            @Override
            public void onCollapseBusinessFilter() {
                mRecyclerView.scrollToPosition(0);
                mVgBusinessOptions.setVisibility(View.GONE);
                mAdapter.getmHeaderInfo().mBusinessCollapsed = true;
                mAdapter.notifyItemChanged(0);
            }

            @Override
            public void onSearchEmployee(String filter) {
                // The filter is kept in mFilter for every later page request, and the list
                // restarts from the first page.
                offset = 0;
                mFilter = filter;
                mAdapter.getmHeaderInfo().textFilter = filter;
                mAdapter.notifyItemChanged(0);
                requestData();
            }


        });
        mRecyclerView.setAdapter(mAdapter);

        // Picks the first business by default; with an empty list mSelectedBusiness stays null and
        // requestData returns at once, so nothing loads.
        if (businesses.size() > 0) {
            mSelectedBusiness = businesses.get(0);

            mAdapter.getmHeaderInfo().mBusinessCollapsed = true;
            mAdapter.getmHeaderInfo().mSelectedBusiness = mSelectedBusiness;
            mAdapter.notifyItemChanged(0);
        }

        mVgBusinessOptions = getView().findViewById(R.id.la_who_is_in_create_business_selector_options);
        for (int i = 0; i < businesses.size(); i++) {
            Business business = businesses.get(i);
            View businessOptionItem = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_business_selector, null, true);
            CustomButton btBusinessOption = businessOptionItem.findViewById(R.id.bt_item_business_selector);
            btBusinessOption.setText(business.name);
            btBusinessOption.setTag(business);

            btBusinessOption.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));

            // Selection is matched by id, not by object identity.
            btBusinessOption.setSelected(mSelectedBusiness != null && business.id == mSelectedBusiness.id);
            if (mSelectedBusiness != null && business.id == mSelectedBusiness.id) {
                mBtLastSelectedBusiness = btBusinessOption;
            }

            mVgBusinessOptions.addView(businessOptionItem);

            // Deselects the previously chosen button, selects this one, hides the panel and
            // reloads from offset 0 for the chosen business.
            btBusinessOption.setOnClickListener(view1 -> {
                if (mBtLastSelectedBusiness != null) {
                    mBtLastSelectedBusiness.setSelected(false);
                }
                btBusinessOption.setSelected(true);
                mBtLastSelectedBusiness = btBusinessOption;

                mSelectedBusiness = ((Business) view1.getTag());

                mVgBusinessOptions.setVisibility(View.GONE);

                mAdapter.getmHeaderInfo().mSelectedBusiness = mSelectedBusiness;
                mAdapter.getmHeaderInfo().mBusinessCollapsed = true;
                mAdapter.notifyItemChanged(0);

                offset = 0;
                requestData();
            });

        }

        // delay the first request until the dialog is displayed
        getView().post(() -> requestData());
    }

    /**
     * Sends one page request for the current state, filter and business; the listener writes the
     * reply into checkInsData and the adapter.
     */
    private void requestData() {
        if (mSelectedBusiness == null) {
            return;
        }
        // Later pages keep the existing listener so their replies still pass the identity check;
        // only a restart replaces it.
        if (offset == 0) {
            mClientListener = new HttpClient.HttpClientListener() {
                @Override
                public boolean shouldAbort() {
                    return false;
                }

                @Override
                public void requestDidStart() {
                    // A full-screen progress dialog marks a restart; paging shows the small inline
                    // indicator instead.
                    if (offset == 0) {
                        showProgressDialog(true);
                    } else {
                        getView().findViewById(R.id.la_notifications_ip).setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void requestDidFinishOK(String response) {
                    requestingData = false;
                    // The dialog may have closed while the request was pending; with no view there
                    // is nothing to update.
                    if (getView() == null) {
                        return;
                    }
                    getView().findViewById(R.id.la_notifications_ip).setVisibility(View.GONE);
                    // A newer query has replaced this listener, so this reply is stale and is
                    // dropped after hiding the indicator.
                    if (mClientListener != this) {
                        return;
                    }

                    try {
                        InOutsResponse data = JSONParser.parseInOutsReports(new JSONObject(response));
                        // offset still holds the count sent with this request, so a value above 0
                        // means this reply is the next page.
                        if (offset > 0) {
                            checkInsData.checkInsData.addAll(data.checkInsData);
                        } else {
                            checkInsData = data;
                        }
                        checkInsData.permissionEmployees = data.permissionEmployees;
                        checkInsData.outEmployees = data.outEmployees;
                        checkInsData.workingEmployees = data.workingEmployees;
                        WhoIsInAdapter.HeaderInfo headerInfo = mAdapter.getmHeaderInfo();
                        headerInfo.state = state;
                        headerInfo.workingEmployees = checkInsData.workingEmployees;
                        mAdapter.setPunchLimit(checkInsData.punchInLimit);
                        mAdapter.setList(checkInsData.checkInsData);
                        headerInfo.permissionEmployees = checkInsData.permissionEmployees;
                        headerInfo.outEmployees = checkInsData.outEmployees;

                        // Example: a first page of 16 rows sets offset to 16, and a second full
                        // page sets it to 32.
                        offset = checkInsData.checkInsData.size();
                        // Example: totals 10 + 5 + 20 = 35 with 32 rows loaded gives true; an
                        // empty page gives false even when the totals claim more rows, which stops
                        // endless retries.
                        moreData = checkInsData.permissionEmployees + checkInsData.outEmployees +
                                        checkInsData.workingEmployees
                                        > checkInsData.checkInsData.size()
                                && data.checkInsData.size() > 0;

                        if (checkInsData.permissionEmployees == 0) {
                            getView().findViewById(R.id.la_who_is_in_permission_employees).setVisibility(View.GONE);
                        } else {
                            getView().findViewById(R.id.la_who_is_in_permission_employees).setVisibility(View.VISIBLE);
                        }

                    } catch (Exception ignored) {
                    }


                    // Runs even when parsing threw, because the exception is swallowed above.
                    showProgressDialog(false);

                }

                @Override
                public void requestDidFailed(String error) {
                    // Cleared first, so scrolling can try again; the try block covers the case
                    // where the view has already gone.
                    requestingData = false;
                    try {
                        getView().findViewById(R.id.la_notifications_ip).setVisibility(View.GONE);
                        showProgressDialog(false);
                    } catch (Exception ignored) {

                    }
                }
            };
        }

        // Set just before sending, so the first reply callback clears it.
        requestingData = true;
        // A new client is built for each page, but every page of one query shares mClientListener.
        HttpClient httpClient = new HttpClient(mClientListener);
        httpClient.whoIsIn(state, PAGE_SIZE, offset, mSelectedBusiness.id, mFilter);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();

        // A refresh reloads from the first page with the current state, filter and business.
        offset = 0;
        requestData();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Returns without reporting when there is no parent fragment manager.
        if (getParentFragmentManager() == null) {
            return;
        }
        // Null here when a cancel control already reported the close.
        if (mListener != null)
            mListener.onClose(WhoIsInFragment.this);
    }

    /**
     * Callback the host implements to learn that this dialog was closed, by a cancel control or by
     * a dismiss.
     */
    public interface WhoIsInFragmentListener {
        void onClose(WhoIsInFragment fragment);
    }
}
