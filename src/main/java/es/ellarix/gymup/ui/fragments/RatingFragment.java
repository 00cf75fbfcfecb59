/*
 * Dialog fragment that walks the user through each Rating of a RatingGroup in order, showing its
 * skills in a RecyclerView through SkillAdapter. Rating a skill moves the selection to the next
 * unrated one. Once every skill is rated, the send button is enabled and the comment button is
 * unlocked. The send button either advances to the next rating and rebinds the views, or on the
 * last rating posts the group through HttpClient and shows the finished panel. The fragment must
 * be built through newInstance, because onCreateView binds mRating and mRatingGroup straight away.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.model.Rating;
import es.ellarix.gymup.model.RatingGroup;
import es.ellarix.gymup.model.Skill;
import es.ellarix.gymup.ui.adapter.SkillAdapter;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.helper.KeyboardManager;
import es.ellarix.gymup.ui.views.CustomButton;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingFragment extends BaseDialogFragment {
    /**
     * Index into mRatingGroup.ratingArray of the rating on screen; mRating is kept equal to the
     * element at this index by newInstance and by the send button handler.
     */
    private int mCurrentRatingIdx = 0;
    private RatingGroup mRatingGroup;
    private Rating mRating;
    /**
     * Becomes true only after the server answers with success; closeAndResetListener then skips
     * onClose.
     */
    private boolean mFinishted;
    RecyclerView mRvRating;
    EditText mEtRatingComment;
    private SkillAdapter mSkillAdapter;
    CustomButton mBtSendRating;
    private KeyboardManager mKeyboardManager;
    private ViewGroup mVgRatingFinished;
    TextView mTvTitle,mTvSubtitle, mTvClose2, mTvClose, mTvRatingHeader1, mTvRatingHeader2, mTvRatingHeader3, mTvRatingSent1, mTvRatingSent2, mTvCommentTitle;
    ViewGroup mVgComment, mVgHeader;
    private ImageButton mIbtComment;
    /**
     * Set by newInstance and cleared to null once a close callback has been delivered.
     */
    RatingFragmentListener mListener;
    ImageView mIvClose2, mIvClose, mIvBackground, mIvAvatar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_rating, container, false);
        mVgComment = (ViewGroup) view.findViewById(R.id.la_rating_comment);
        mVgRatingFinished  = (ViewGroup) view.findViewById(R.id.la_rating_finished);
        mEtRatingComment = (EditText) view.findViewById(R.id.et_rating_comment);
        mRvRating = (RecyclerView) view.findViewById(R.id.rv_rating);
        mBtSendRating = (CustomButton) view.findViewById(R.id.bt_rating_send_rating);
        mTvTitle = (TextView) view.findViewById(R.id.tv_rating_title);
        mTvTitle.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
        mTvSubtitle = (TextView) view.findViewById(R.id.tv_rating_subtitle);
        mTvCommentTitle= (TextView) view.findViewById(R.id.tv_rating_coment_title);
        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtSendRating);
        mIvClose = (ImageView) view.findViewById(R.id.iv_rating_close);
        mTvClose = (TextView) view.findViewById(R.id.tv_rating_close);

        mIvClose2 = (ImageView) view.findViewById(R.id.iv_rating_close2);
        mTvClose2 = (TextView) view.findViewById(R.id.tv_rating_close2);
        mTvRatingHeader1 = (TextView) view.findViewById(R.id.tv_rating_header1);
        mTvRatingHeader2 = (TextView) view.findViewById(R.id.tv_rating_header2);
        mTvRatingHeader3 = (TextView) view.findViewById(R.id.tv_rating_header3);

        mTvRatingSent1 = (TextView) view.findViewById(R.id.tv_rating_answer_sent1);
        mTvRatingSent2 = (TextView) view.findViewById(R.id.tv_rating_answer_sent2);

        mVgHeader = (ViewGroup) view.findViewById(R.id.la_rating_header);

        mIbtComment = (ImageButton) view.findViewById(R.id.ibt_ratting_comment);
        mIvAvatar = (ImageView) view.findViewById(R.id.iv_rating_avatar);
        mIvBackground = (ImageView) view.findViewById(R.id.iv_rating_background);
        // Keeps mRating.comment in sync with the box: trimmed text, or null when empty.
        // Whitespace-only input like "  " gives an empty string, not null. bindRating's
        // setText("") also lands here, so each newly bound rating starts with a null comment.
        mEtRatingComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
               if(editable.length()>0){
                   mRating.comment = editable.toString().trim();
               }else{
                   mRating.comment = null;
               }
            }
        });
        // The first pair of close controls reports onClose, unless the group was already sent.
        mIvClose.setOnClickListener(e -> {
            closeAndResetListener();
        });
        mTvClose.setOnClickListener(e -> {
            closeAndResetListener();
        });

        // The second pair of close controls reports onFinishedTest and then drops the listener.
        mIvClose2.setOnClickListener(e -> {
            mListener.onFinishedTest(this);
            mListener = null;
        });
        mTvClose2.setOnClickListener(e->{
            mListener.onFinishedTest(this);
            mListener = null;
        });

        // Shows the comment box and fades the comment button out over 300 ms, hiding it when the
        // fade ends. After the same 300 ms the scroll view jumps to the bottom so the box is in
        // view.
        mIbtComment.setOnClickListener(e->{
            mVgComment.setVisibility(View.VISIBLE);
            AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
            alphaAnim.setDuration(300);
            alphaAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mIbtComment.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mIbtComment.startAnimation(alphaAnim);
            getView().postDelayed(() -> {
                ScrollView scrollView = (ScrollView) view.findViewById(R.id.sv_rating);
                scrollView.fullScroll(View.FOCUS_DOWN);
            }, 300);

        });
        mKeyboardManager = new KeyboardManager(getContext());
        // With three ratings: index 0→1 labels the button "next", 1→2 labels it "send", and a
        // press at index 2 calls sendRating instead of advancing. mRating is swapped before
        // bindRating so the rebind works on the new rating, then the view scrolls back to the top
        // after 300 ms.
        mBtSendRating.setOnClickListener(e->{
            if(mCurrentRatingIdx<mRatingGroup.ratingArray.size()-1){
                mCurrentRatingIdx++;
                mRating = mRatingGroup.ratingArray.get(mCurrentRatingIdx);
                mBtSendRating.setText(mCurrentRatingIdx==(mRatingGroup.ratingArray.size()-1)?R.string.send_rating:R.string.next_rating);
                bindRating();
                getView().postDelayed(()->{
                    ScrollView scrollView = (ScrollView) view.findViewById(R.id.sv_rating);
                    scrollView.fullScroll(View.FOCUS_UP);
                },300);

            }else{
                sendRating();
            }
        });
        bindRating();
        return  view;
    }
    /**
     * Resets every per-rating view for mRating. The send button stays disabled until all skills
     * are rated, and the comment box is cleared and hidden.
     */
    private void bindRating(){
        mBtSendRating.setEnabled(false);
        mEtRatingComment.setText("");
        mVgComment.setVisibility(View.GONE);
        mBtSendRating.setText(mCurrentRatingIdx==(mRatingGroup.ratingArray.size()-1)?R.string.send_rating:R.string.next_rating);
        mTvTitle.setText(mRating.title);
        mTvSubtitle.setText(mRating.subTitle);

        // Images are only loaded for values starting with "http"; otherwise the previous image
        // stays in place.
        if(!TextUtils.isEmpty(mRating.background) && mRating.background.startsWith("http")){
            Picasso.get().load(mRating.background).placeholder(R.drawable.login_background).into(mIvBackground);
        }
        if(!TextUtils.isEmpty(mRating.icon) && mRating.icon.startsWith("http")){
            Picasso.get().load(mRating.icon).into(mIvAvatar);
        }
        if(!TextUtils.isEmpty(mRating.commentTitle)){
            mTvCommentTitle.setText(mRating.commentTitle);
        }
        // Locked comment button is drawn at 70% opacity: 255*0.7 = 178.5, truncated to 178.
        mIbtComment.setEnabled(false);
        mIbtComment.setImageAlpha(Double.valueOf(255*0.7).intValue());
        mRvRating.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mRvRating.setHasFixedSize(false);
        mRvRating.setNestedScrollingEnabled(false);
        mRvRating.setItemViewCacheSize(12);
        // Callback receives the tapped skill and a position, and stores the position as the value
        // of a selected skill. The loop then counts the leading skills that are selected with a
        // value above zero, and selects the first one that isn't. Example with four skills where
        // the first two are rated: currentIdx is 2, skill three is selected, the list scrolls to
        // position 3 and send stays disabled. A value of 0 counts as unrated.
        mSkillAdapter = new SkillAdapter(this.mRating.skills,(skill,position)->{
            if(skill.selected){
                skill.value = position;
            }
            int currentIdx = 0;
            // Count the rated skills and select the first one still unrated
            for(Skill s:mRating.skills){
                if(s.selected && s.value>0){
                    currentIdx++;
                }else{
                    s.selected = true;
                    break;
                }

            }


            // Redraw so the newly selected skill shows.
            mSkillAdapter.notifyDataSetChanged();
            mRvRating.scrollToPosition(currentIdx+1);
            // Only when the loop never breaks does currentIdx reach skills.size(), e.g. 4 of 4,
            // which enables sending.
            mBtSendRating.setEnabled(currentIdx==mRating.skills.size());
            if(currentIdx==mRating.skills.size()){
                // Unlocks the comment button: principal-color tint, full opacity, and the bouncing
                // animation to draw attention.
                mIbtComment.setBackgroundTintList(currentIdx==mRating.skills.size()?ContextResourceHelper.getPrincipalColorStateList(getContext()):ContextResourceHelper.getColorStateList(Color.parseColor("#2C373C")));
                mIbtComment.setImageAlpha(255);
                mIbtComment.setEnabled(true);
                animateComment();
            }
        });
        mRvRating.setAdapter(mSkillAdapter);
        // After one second the first skill is selected, which starts the rating, so the skills
        // list is expected to be non-empty. The header gets the principal color with 0x99 alpha
        // prepended, e.g. "#FF5722" becomes "#99FF5722".
        mRvRating.postDelayed(()->{
            mRating.skills.get(0).selected = true;
            mVgHeader.setBackgroundColor(Color.parseColor("#99" +ContextResourceHelper.getPrincipalColorHex(getContext()).replace("#","")));
            mTvTitle.setTextColor(Color.WHITE);
            mSkillAdapter.notifyDataSetChanged();
        },1000);
    }
    /**
     * Posts mRatingGroup.saveResult(); if building that payload throws JSONException, it is only
     * printed and no request is made.
     */
    private void sendRating() {
        try{
        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                // Progress dialog covers the request and is hidden on both the success and failure
                // paths.
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                showProgressDialog(false);
                try{
                    JSONObject jsonObject = new JSONObject(response);
                    // A response without a true "success" field only hides the progress dialog and
                    // leaves the fragment as it was. Unparseable JSON shows the error toast.
                    if(jsonObject.optBoolean("success")){
                        mFinishted = true;
                        mVgRatingFinished.setVisibility(View.VISIBLE);

                        // Texts of the finished panel come from the group's pill when there is
                        // one; otherwise the layout's own texts remain.
                        if(mRatingGroup.pill!=null){
                            mTvRatingHeader1.setText(mRatingGroup.pill.title);
                            mTvRatingHeader2.setText(mRatingGroup.pill.subTitle1);
                            mTvRatingHeader3.setText(mRatingGroup.pill.subTitle2);
                            mTvRatingSent1.setText(mRatingGroup.pill.pillTitle);
                            mTvRatingSent2.setText(mRatingGroup.pill.pillText);
                        }

                    }
                }catch (Exception e){
                    Toast.makeText(getContext(),R.string.error,Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public boolean shouldAbort() {
                // Requests are never aborted from this side.
                return false;
            }

            @Override
            public void requestDidFailed(String response) {
               // Any exception while hiding the progress dialog or showing the toast is swallowed.
               try {
                   showProgressDialog(false);
                   Toast.makeText(getContext(),R.string.error,Toast.LENGTH_LONG).show();
               }catch (Exception e){}
            }
        }).ratingGroupSave(mRatingGroup.saveResult());}catch ( JSONException e){
            e.printStackTrace();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Registered both here and in onViewCreated, and only while a view exists; onPause
        // unregisters it.
        registerKeyboardListener();
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        registerKeyboardListener();

    }
    /**
     * Hides the send button while the soft keyboard is up and shows it again when the keyboard
     * goes away.
     */
    private void registerKeyboardListener() {
        if (getView() != null) {
            mKeyboardManager.registerKeyboardListener(new KeyboardManager.OnKeyboardListener() {
                @Override
                public void onKeyboardVisible() {
                    mBtSendRating.setVisibility(View.GONE);
                    Log.d("FORMFRAGMENT","onKeyboardVisible");

                }

                @Override
                public void onKeyboardHidden() {
                    Log.d("FORMFRAGMENT","onKeyboardHidden");
                    mBtSendRating.setVisibility(View.VISIBLE);

                }
            }, getView());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mKeyboardManager.unregisterKeyboardListener();

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Every dismissal goes through closeAndResetListener, so the host hears onClose when the
        // dialog is dismissed before the group is sent.
        super.onDismiss(dialog);
        closeAndResetListener();
    }

    /**
     * Clears the field before calling out, so a re-entrant call (close click followed by
     * onDismiss) reports at most once. onClose is skipped after a successful send. The final
     * assignment nulls the listener even when the manager check fails.
     */
    private void closeAndResetListener() {

        if (getParentFragmentManager() != null) {
            RatingFragmentListener listener = mListener;
            if(listener!=null){
                mListener = null;
                if(!mFinishted){
                    listener.onClose(this);
                }
            }
        }
        mListener = null;
    }
    @Override
    public void onDestroyView() {
        // For retained instances, clearing the dismiss message keeps view destruction from
        // dismissing the dialog.
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(){
        super.onActivityCreated();
    }

    public interface RatingFragmentListener{
        void onClose(RatingFragment fragment);
        void onFinishedTest(RatingFragment fragment);
    }
    /**
     * Arguments bundle stays empty. The group, its first rating and the listener live only in
     * fields, so they are not restored if the system recreates the fragment.
     */
    public static RatingFragment newInstance(RatingGroup ratingGroup, RatingFragmentListener listener) {
        RatingFragment fragment = new RatingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.mRatingGroup = ratingGroup;
        fragment.mRating = ratingGroup.ratingArray.get(0);
        fragment.mListener = listener;
        return fragment;
    }

    /**
     * Endless bounce: tt lifts the comment button 100 dp (density 2 gives 200 px) in 500 ms, tt2
     * brings it back, and each one's end starts the other. Fill-after holds each end position
     * between steps, and another startAnimation on the button, such as the fade on click, replaces
     * the loop.
     */
    void animateComment(){
        float axisY =getResources().getDisplayMetrics().density*100;
        TranslateAnimation tt = new TranslateAnimation(0, 0
                , 0,  -axisY);

        tt.setFillAfter(true);
        TranslateAnimation tt2 = new TranslateAnimation(0, 0
                , -axisY,  0);

        tt2.setFillAfter(true);
        tt.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mIbtComment.startAnimation(tt2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        tt.setDuration(500);
        tt2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mIbtComment.startAnimation(tt);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        tt2.setDuration(500);
        mIbtComment.startAnimation(tt);
    }
}
