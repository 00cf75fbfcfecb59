/*
 * Shows the email and password sign-in screen and sends logins to the server through HttpClient.
 * onViewCreated wires the form's listeners and fills both fields from the default
 * SharedPreferences. It also tries an automatic login with the stored credentials and asks the
 * server whether a register button should appear. A manual login goes from attemptLogin to
 * doLogin, which hide the form through showProgress. On a reply without an "error" key, the
 * credentials and user data are stored and the host's LoginCallback is called. The host must
 * implement LoginCallback, checked in onAttach, and is cast to MainActivity for toolbar, progress
 * and navigation calls.
 */
package es.ellarix.gymup.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.io.NetworkHelper;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomTypefaceSpan;
import es.ellarix.gymup.ui.views.OnOneOffClickListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LoginFragment extends BaseFragment {

    public static final Pattern VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
    public static final String URL_FORGET_PWD = "https://manager.gym-portal.example/users/secret/new";
    public static final String INSTRUCTORS_APP_LOGIN = "https://manager.gym-portal.example/api/v1/users/app_login";
    private static final String TAG = "Login";
    /**
     * Tapping this view hides it and shows mTvCheckOn, and tapping mTvCheckOn reverses that;
     * neither visibility is read anywhere else in this class.
     */
    ImageButton mIbtCheckOff;
    TextView mTvCheckOn;
    /**
     * Set in onAttach from the host context; goToMain calls it after a successful login reply.
     */
    LoginCallback mLoginCallback;
    private EditText mEmailView;
    private EditText mPasswordView;
    /**
     * Set to true after any failed login and not reset in this class; from then on, emptying the
     * password field shows the tv_password_check_ko view.
     */
    private boolean mError = false;
    /**
     * Filled from the registration-form reply and passed to RegisterUserFragment; it stays null
     * until that reply succeeds.
     */
    private String mPrivacyUrl;
    private SharedPreferences sharedPreferences;
    /**
     * Set when auto-login was deferred for lack of network; onNetworkConnected clears it and
     * retries.
     */
    private boolean mAutoLoginPending;
    /**
     * Set only through newInstance; when true, doAutomaticLogin returns at once.
     */
    private boolean mSkipAutoLogin = false;
    /**
     * Records whether the server reported a registration form; showProgress uses it to decide
     * whether the register button may reappear.
     */
    private boolean mHasRegisterFrom = false;

    public LoginFragment() {
    }

    /**
     * The flag is kept in a plain field rather than in fragment arguments, so a fragment rebuilt
     * through the empty constructor gets false.
     */
    public static LoginFragment newInstance(boolean skipAutoLogin) {
        LoginFragment loginFragment = new LoginFragment();
        loginFragment.mSkipAutoLogin = skipAutoLogin;
        return loginFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_login, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set up the login form.
        ((TextView) view.findViewById(R.id.tv_email_check_ok)).setTextColor(ContextResourceHelper.isLightColor(getContext().getColor(R.color.colorPrimary)) ? getContext().getColor(R.color.slate) : getContext().getColor(R.color.white));
        mEmailView = (EditText) view.findViewById(R.id.email);
        mEmailView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The check mark is shown only for a non-empty text that matches the email
                // pattern; emptying the field hides it.
                if (editable.length() > 0) {
                    if (isEmailValid(editable.toString())) view.findViewById(R.id.tv_email_check_ok).setVisibility(View.VISIBLE);
                    else view.findViewById(R.id.tv_email_check_ok).setVisibility(View.GONE);
                } else view.findViewById(R.id.tv_email_check_ok).setVisibility(View.GONE);
            }
        });

        mPasswordView = (EditText) view.findViewById(R.id.password);
        // The keyboard's Done action submits just like the sign-in button, and returning true
        // consumes the action.
        mPasswordView.setOnEditorActionListener((textView, id, keyEvent) -> {
            if (id == EditorInfo.IME_ACTION_DONE) {
                attemptLogin();
                return true;
            }
            return false;
        });
        mPasswordView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Reacts only when the field becomes empty; the ko view is then visible only if a
                // login has already failed.
                if (editable.length() <= 0) {
                    view.findViewById(R.id.tv_password_check_ko).setVisibility(mError? View.VISIBLE : View.GONE);
                }
            }
        });

        Button mEmailSignInButton = (Button) view.findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(view1 -> attemptLogin());

        mIbtCheckOff = (ImageButton) view.findViewById(R.id.bt_check_off);
        mTvCheckOn = (TextView) view.findViewById(R.id.tv_check_on);
        mIbtCheckOff.setOnClickListener((v) -> {
            mTvCheckOn.setVisibility(View.VISIBLE);
            mIbtCheckOff.setVisibility(View.GONE);
        });
        mTvCheckOn.setOnClickListener((v) -> {
            mIbtCheckOff.setVisibility(View.VISIBLE);
            mTvCheckOn.setVisibility(View.GONE);
        });
        // All three close callbacks just dismiss the web dialog, and nothing is read from its
        // result.
        view.findViewById(R.id.bt_forget_pwd).setOnClickListener(view1 -> WebDialogFragment.newInstance(URL_FORGET_PWD, new WebDialogFragment.OnWebDialogFragmentListener() {
            @Override
            public void onCloseOK(WebDialogFragment wdf, Bundle arguments) {
                wdf.dismiss();
            }

            @Override
            public void onCloseKO(WebDialogFragment wdf, Bundle arguments) {
                wdf.dismiss();
            }

            @Override
            public void onClose(WebDialogFragment wdf) {
                wdf.dismiss();
            }
        }).show(getParentFragmentManager(), "dialog"));

        Button registerButton = (Button) view.findViewById(R.id.bt_register_user);
        // Hidden until the registration-form reply says a form exists while the login form is
        // visible.
        registerButton.setVisibility(View.GONE);
        registerButton.setText(ContextResourceHelper.getSpannableString(getContext(), getString(R.string.register_customer_button_text), getString(R.string.register_customer_button_text_highlighted)));
        view.findViewById(R.id.bt_register_user).setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onSingleClick(View v) {
                RegisterUserFragment f = RegisterUserFragment.newInstance(new RegisterUserFragment.RegisterUserFragmentListener() {
                    @Override
                    public void onLoginOk(String email, String password, RegisterUserFragment registerUserFragment) {
                        // Only the email is copied back after registration; the password field is
                        // left as it was before a back press is sent to the activity.
                        mEmailView.setText(email);
                        getActivity().onBackPressed();
                    }

                    @Override
                    public void onCancel(RegisterUserFragment registerUserFragment) {
                        getActivity().onBackPressed();
                    }

                }, mPrivacyUrl);
                ((MainActivity)getActivity()).setFragment("register_user", f, true);
            }
        });

        TextView mTvWelcome = (TextView) view.findViewById(R.id.tv_welcome);
        // Renders the welcome text with its welcome_bold substring in semibold and the rest in
        // regular; see spanText.
        spanText(mTvWelcome, getString(R.string.welcome), getString(R.string.welcome_bold), "fonts/SourceSansPro-Regular.ttf", "fonts/SourceSansPro-Semibold.ttf");

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Runs before the fields are filled, but it reads the credentials from SharedPreferences
        // itself, so it does not depend on them.
        doAutomaticLogin();

        // attemptLogin stores the email on every try, while the password is stored only after a
        // successful login, so the two prefills can come from different attempts.
        if (sharedPreferences.contains("email")) {
            mEmailView.setText(sharedPreferences.getString("email", ""));
        }

        if (sharedPreferences.contains("password")) {
            mPasswordView.setText(sharedPreferences.getString("password", ""));
        }

        // Asks the server whether a registration form exists. A failure or unparsable JSON leaves
        // the register button hidden and mPrivacyUrl null.
        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() { }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    JSONObject o = new JSONObject(response);
                    boolean success = o.optBoolean("success");
                    if (success) {
                        mHasRegisterFrom = o.optBoolean("has_registration_form");
                        View loginForm = getView().findViewById(R.id.email_login_form);
                        // The button is shown only if the server says so and the login form is
                        // still visible, so it stays hidden while an auto-login has the form
                        // hidden. If the view is already gone, the exception is swallowed by the
                        // catch below.
                        view.findViewById(R.id.bt_register_user).setVisibility(mHasRegisterFrom && loginForm.getVisibility() == View.VISIBLE? View.VISIBLE : View.GONE);
                        mPrivacyUrl = JSONParser.optString(o, "privacy_policy_url");
                    }
                } catch (Exception ignored) { }
            }

            @Override
            public void requestDidFailed(String errorCode) {
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        }).externalAppHasRegistrationForm("larcosta");
    }

    // Logs in with the stored credentials when auto-login is available; without network,
    // reports that internet is required and marks the auto-login as pending.
    private void doAutomaticLogin() {
        if (mSkipAutoLogin || !SharedPreferencesHelper.autoLoginAvailable()) {
            return;
        }
        // With no network, only the dialog is shown; the retry happens later through
        // onNetworkConnected.
        if (!NetworkHelper.isConnected(getActivity())) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.internet_required)
                    .setTitle(R.string.error)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            mAutoLoginPending = true;
            return;
        }
        // Hides the form and register button directly rather than through showProgress; they come
        // back only through showProgress(false) after a rejected, failed or unparsable reply.
        getView().findViewById(R.id.email_login_form).setVisibility(View.GONE);
        getView().findViewById(R.id.bt_register_user).setVisibility(View.GONE);
        doLogin(sharedPreferences.getString("email", null), sharedPreferences.getString("password", null));
    }

    private void attemptLogin() {
        hideKeyboard();
        // The typed email is stored before validation, so even an invalid address is prefilled
        // next time.
        sharedPreferences.edit().putString("email", mEmailView.getText().toString()).commit();

        // Clears earlier field errors; this method sets no new ones and only moves focus.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // A non-empty password shorter than 8 characters, such as "abc12", cancels the login; an
        // empty password does not fail this check.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            focusView = mPasswordView;
            cancel = true;
        }

        // The email checks run last, so when both fields fail, focus goes to the email field.
        if (TextUtils.isEmpty(email)) {
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // The form starts fading out before the request is sent.
            showProgress(true);
            doLogin(email, password);
        }
    }

    private void doLogin(String email, String password) {
        // Both version values stay null if the package info cannot be read, and they are sent that
        // way.
        String versionName = null;
        Integer versionCode = null;
        try {
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // A reply carrying an "error" key counts as bad credentials: the password
                    // field is cleared and its hint shows the error.
                    if (json.has("error")) {
                        showProgress(false);
                        showProgressDialog(false);
                        mError = true;
                        mPasswordView.setText("");
                        mPasswordView.setHint(getString(R.string.error_incorrect_password));
                        mPasswordView.requestFocus();
                    } else {
                        // On success, clears selected_profile, stores the credentials and saves
                        // the reply through SharedPreferencesHelper. It then refreshes the
                        // activity's check-in button, ignoring any failure there so navigation
                        // still happens.
                        sharedPreferences.edit().remove("selected_profile").commit();
                        sharedPreferences.edit().putString("email", email).commit();
                        sharedPreferences.edit().putString("password", password).commit();
                        SharedPreferencesHelper.saveUserData(json);
                        try {
                            ((MainActivity)getActivity()).checkCheckInButtonVisibility();
                        } catch (Exception e) { }
                        goToMain();
                    }

                } catch (Exception e) {
                    // Any parsing or UI exception only restores the form; no message is shown.
                    e.printStackTrace();
                    showProgress(false);
                }
            }

            @Override
            public void requestDidFailed(String errorCode) {
                // A network or server failure gets the same handling as rejected credentials,
                // except that showProgressDialog is not called.
                try {
                    showProgress(false);
                    mError = true;
                    mPasswordView.setText("");
                    mPasswordView.setHint(getString(R.string.error_incorrect_password));
                    mPasswordView.requestFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        }).app_login(email, password, FirebaseInstanceId.getInstance().getToken(), versionName, versionCode);
    }

    private boolean isPasswordValid(String password) {
        return password.length() >= 8;
    }

    /**
     * Switches the form and register button at once, then again with the activity's progress
     * indicator when the 500 ms alpha fade ends. The register button can reappear only when
     * mHasRegisterFrom is true.
     */
    private void showProgress(final boolean show) {
        if (isVisible()) {
            final View loginForm = getView().findViewById(R.id.email_login_form);
            loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
            final Button btRegister = (Button) getView().findViewById(R.id.bt_register_user);
            if (mHasRegisterFrom) {
                btRegister.setVisibility(show ? View.GONE : View.VISIBLE);
            } else {
                btRegister.setVisibility(View.GONE);
            }
            loginForm.animate().setDuration(500).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Re-checks visibility because the fragment may have been hidden or detached
                    // during the fade.
                    if (isVisible()) {
                        ((MainActivity) getActivity()).showProgress(show);
                        loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
                        if (mHasRegisterFrom) {
                            btRegister.setVisibility(show ? View.GONE : View.VISIBLE);
                        } else {
                            btRegister.setVisibility(View.GONE);
                        }
                    }
                }
            });
        } else {
            if (isVisible()) {
                ((MainActivity) getActivity()).showProgress(show);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false leaves every key event unhandled by this fragment.
        return false;
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onNetworkConnected() {
        try {
            if (mAutoLoginPending) {
                mAutoLoginPending = false;
                doAutomaticLogin();
            }
        } catch (Exception ignored) {
        }
    }

    private void goToMain() {
        mLoginCallback.onLoginOk();
    }

    @Override
    public void updateLocation(Location location) {
    }

    @Override
    public void updateLocationFailed(String message) {
    }

    public boolean isEmailValid(String email) {
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(email);
        return matcher.find();
    }

    protected void hideKeyboard() {
        ((MainActivity) getActivity()).hideSystemUI();
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Applies three spans: regular before textToSpan, semibold over it and regular after it. For
     * "Welcome back" with "back", start is 8 and finish is 12. If textToSpan is absent, start is
     * -1, setSpan throws, and the catch leaves the TextView unchanged; font-loading failures are
     * swallowed the same way.
     */
    void spanText(TextView tv, String text, String textToSpan, String regularFont, String semiboldFont) {
        try {
            SpannableString spannable = new SpannableString(text);
            int start = text.indexOf(textToSpan);
            int finish = start + textToSpan.length();
            Typeface fontRegular = Typeface.createFromAsset(getActivity().getAssets(), regularFont);
            Typeface fontSemibold = Typeface.createFromAsset(getActivity().getAssets(), semiboldFont);
            spannable.setSpan(new CustomTypefaceSpan("", fontRegular), 0, start, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            spannable.setSpan(new CustomTypefaceSpan("", fontSemibold), start, finish, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            spannable.setSpan(new CustomTypefaceSpan("", fontRegular), finish, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            tv.setText(spannable);
        } catch (Exception e) {

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at once with a RuntimeException if the host context does not implement
        // LoginCallback.
        if (context instanceof LoginCallback) {
            mLoginCallback = (LoginCallback) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement LoginCallback");
        }
    }

    @Override
    public void onResume() {
        // Hides the activity toolbar each time this screen resumes.
        super.onResume();
        ((MainActivity) getActivity()).showToolbar(false);
    }

    /**
     * Implemented by the host activity and called for each successful login reply.
     */
    public interface LoginCallback {
        void onLoginOk();
    }
}
