/*
 * Shows a dialog for editing or deleting an existing PT session on the server. newInstance stores
 * the session, a day string and a callback listener in fields. onCreateView then fills the form
 * from the session, builds the location list from the profile JSON kept in default
 * SharedPreferences, and wires the time pickers and selectors. onViewCreated, which relies on the
 * views found in onCreateView, attaches the color grid adapter and fetches the color list. Update
 * and delete both go through HttpClient and report success through the listener. The nested
 * MoneyValueFilter keeps the price field to a non-negative value with at most two decimals.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.model.Color;
import es.ellarix.gymup.model.Location;
import es.ellarix.gymup.model.Session;
import es.ellarix.gymup.ui.adapter.ColorSelectorAdapter;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.CustomTextView;
import es.ellarix.gymup.ui.views.TimeView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdatePtSessionFragment extends BaseDialogFragment {
  private CustomTextView mTvTitle;
  private CustomTextView mTvSubtitle;
  private TextView mTvLocation;
  private TextView mTvColor;
  private TextView mTvPrice;
  private TextView mTvLocationArrow;
  private TextView mTvColorArrow;
  private CustomButton mBtUpdatePtSession;
  private Button mBtDeletePtSession;
  private EditText mEtCustomerName;
  private EditText mEtPrice;
  /**
   * Gets onClose or onSessionUpdated. It is set to null once either has been reported, so
   * onDismiss can tell that the outcome was already delivered.
   */
  UpdateExpenseFragmentListener mListener;
  private TimeView mTimeStart;
  private TimeView mTimeEnd;
  private ViewGroup mVgColorHeader;
  private RecyclerView mRvColors;
  /**
   * Stays null until the color list loads. It then holds the color whose hex matches the session's
   * color, or whichever color the user later taps in the grid.
   */
  private Color mSelectedColor;
  /**
   * Replaced by each successful color response. While it is empty, tapping the color header
   * requests the colors again instead of opening the grid.
   */
  private ArrayList<Color> colors = new ArrayList<>();
  private ColorSelectorAdapter mColorAdapter;
  /**
   * Day as "yyyy-MM-dd", used for the title and as the date part of any time picked later.
   */
  private String mDateStr;
  /**
   * Start and end as "yyyy-MM-dd HH:mm"; these exact strings are sent to the server on update.
   */
  private String mDateStart;
  private String mDateEnd;
  private ViewGroup mVgColor;
  private SharedPreferences sharedPreferences;
  private ViewGroup mVgLocation;
  private ViewGroup mVgLocationOptions;
  private ArrayList<Location> locations;
  private Location mSelectedLocation;
  private Session mSession;

  public UpdatePtSessionFragment() {
  }

  /**
   * Sets fields directly instead of using an arguments bundle. dateStr must be "yyyy-MM-dd",
   * because the title parses it in that format and the time listeners prefix it.
   */
  public static UpdatePtSessionFragment newInstance(Session session, String dateStr, UpdateExpenseFragmentListener listener) {
    UpdatePtSessionFragment fragment = new UpdatePtSessionFragment();
    fragment.mListener = listener;
    fragment.mSession = session;
    fragment.mDateStr = dateStr;

    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // When closedAfterProcessEnd(mSession) is true, no view is returned and nothing below runs.
    if (closedAfterProcessEnd(mSession))
      return null;
    View v = inflater.inflate(R.layout.fragment_update_pt, container, false);

    // Clearing the listener after onClose keeps onDismiss from reporting a second close.
    v.findViewById(R.id.iv_cancel_big).setOnClickListener(viewClicked -> {
      mListener.onClose(UpdatePtSessionFragment.this);
      mListener = null;
    });

    mTimeStart = v.findViewById(R.id.time_update_pt_session_start);
    mTimeEnd = v.findViewById(R.id.time_update_pt_session_end);

    // Starts from the session's own start and end. Only a time change rebuilds a value on
    // mDateStr, so an untouched picker keeps the session's original date.
    mDateStart = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(mSession.start);
    mDateEnd = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(mSession.end);

    Calendar c1 = Calendar.getInstance();
    Calendar c2 = Calendar.getInstance();
    c1.setTime(mSession.start);
    c2.setTime(mSession.end);

    mTimeStart.setmTime(c1);
    mTimeEnd.setmTime(c2);

    mTimeStart.setOnTimeChangeListener(calendar -> {
      // Only the hour and minute of the picked time are kept, e.g. 09:30 gives mDateStr + "
      // 09:30".
      mDateStart = mDateStr + " " + new SimpleDateFormat("HH:mm").format(calendar.getTime());
      setUpdatePtSessionButtonEnabled();
    });
    mTimeEnd.setOnTimeChangeListener(calendar -> {
      mDateEnd = mDateStr + " " + new SimpleDateFormat("HH:mm").format(calendar.getTime());
      setUpdatePtSessionButtonEnabled();
    });

    mTvLocationArrow = v.findViewById(R.id.tv_update_pt_session_location_arrow);
    mRvColors = v.findViewById(R.id.rv_update_pt_session_color_selector_options);

    mVgColorHeader = v.findViewById(R.id.la_update_pt_session_color_header);
    mVgColorHeader.setBackgroundColor(ContextResourceHelper.getPrincipalColor(getContext()));

    mTvColorArrow = v.findViewById(R.id.tv_update_pt_session_color_arrow);

    mBtDeletePtSession = v.findViewById(R.id.bt_update_pt_session_delete);

    mBtUpdatePtSession = v.findViewById(R.id.bt_update_pt_session_update);
    mBtUpdatePtSession.setOnClickListener(view -> {
      Double price;
      try {
        // An empty field sends a null price. Text that won't parse shows a toast and returns
        // before any request is built.
        price = (mEtPrice.getText().length() > 0)? Double.valueOf(mEtPrice.getText().toString()) : null;
      } catch (NumberFormatException e) {
        Toast.makeText(getContext(), "Precio no válido", Toast.LENGTH_LONG).show();
        return;
      }
      HttpClient c = new HttpClient(new HttpClient.HttpClientListener() {
        @Override
        public void requestDidStart() {
          showProgressDialog(true);
        }

        @Override
        public void requestDidFinishOK(String response) {
          try {
            JSONObject body = new JSONObject(response);
            // If "success" is missing, getBoolean throws and the outer catch shows the generic
            // error dialog.
            if (body.getBoolean("success")) {
              mListener.onSessionUpdated(UpdatePtSessionFragment.this);
              mListener = null;
            } else {
              showProgressDialog(false);

              String message = "Error guardando jornada pt";
              try {
                // Reads error.errors[0]. If any level is absent, optJSONObject returns null and
                // the resulting exception is swallowed, so the default message stays.
                message = body.optJSONObject("error").optJSONArray("errors").optString(0);
              } catch (Exception ignored) {
              }

              AlertDialog ad = new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                .setMessage(message)
                .setTitle("Error")
                .setCancelable(false).setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                }).show();
            }
          } catch (Exception ex) {
            showProgressDialog(false);
            AlertDialog ad = new AlertDialog.Builder(getContext(), R.style.AlertDialog)
              .setMessage("Error guardando sesión PT")
              .setTitle("Error")
              .setCancelable(false).setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              }).show();
          }
        }

        @Override
        public void requestDidFailed(String response) {
          try {
            showProgressDialog(false);
            Toast.makeText(getContext(), "Error creando sesión PT", Toast.LENGTH_LONG).show();
          } catch (Exception ignored) {
          }
        }

        @Override
        public boolean shouldAbort() {
          return false;
        }
      });

      // The session id carries a "ts_" prefix that is stripped before parsing, e.g. "ts_42"
      // becomes 42. Color and location are dereferenced here; the button is only enabled once both
      // are set.
      c.updatePtSession(
        Integer.valueOf(mSession.id.replace("ts_", "")),
        mSelectedColor.id, mDateStart, mDateEnd,
        mEtCustomerName.getText().toString(), price,
        mSelectedLocation.id
      );
    });

    // Handles the response the same way as update. A successful delete is also reported through
    // onSessionUpdated.
    mBtDeletePtSession.setOnClickListener(view -> {
      HttpClient c = new HttpClient(new HttpClient.HttpClientListener() {
        @Override
        public void requestDidStart() {
          showProgressDialog(true);
        }

        @Override
        public void requestDidFinishOK(String response) {
          try {
            JSONObject body = new JSONObject(response);
            if (body.getBoolean("success")) {
              mListener.onSessionUpdated(UpdatePtSessionFragment.this);
              mListener = null;
            } else {
              showProgressDialog(false);

              String message = "Error eliminando jornada pt";
              try {
                message = body.optJSONObject("error").optJSONArray("errors").optString(0);
              } catch (Exception ignored) {
              }

              AlertDialog ad = new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                .setMessage(message)
                .setTitle("Error")
                .setCancelable(false).setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                }).show();
            }
          } catch (Exception ex) {
            showProgressDialog(false);
            AlertDialog ad = new AlertDialog.Builder(getContext(), R.style.AlertDialog)
              .setMessage("Error eliminando sesión PT")
              .setTitle("Error")
              .setCancelable(false).setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              }).show();
          }
        }

        @Override
        public void requestDidFailed(String response) {
          try {
            showProgressDialog(false);
            Toast.makeText(getContext(), "Error eliminando sesión PT", Toast.LENGTH_LONG).show();
          } catch (Exception ignored) {
          }
        }

        @Override
        public boolean shouldAbort() {
          return false;
        }
      });

      // Uses the same "ts_" stripping as update to get the numeric id.
      c.destroyPtSession(Integer.valueOf(mSession.id.replace("ts_", "")));
    });

    ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtUpdatePtSession);

    mTvTitle = v.findViewById(R.id.tv_update_pt_session_title);

    try {
      // The title fills create_pt_title with the weekday name of mDateStr in the default locale.
      // If parsing fails, the layout's title text stays.
      SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
      SimpleDateFormat dateFormat2 = new SimpleDateFormat("EEEE");

      Date date = dateFormat1.parse(mDateStr);
      mTvTitle.setText(String.format(getString(R.string.create_pt_title), dateFormat2.format(date)));
    } catch (Exception ignored) {
    }

    mTvTitle.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
    mTvSubtitle = v.findViewById(R.id.tv_update_pt_session_subtitle);

    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(v.getContext());

    try {
      JSONArray locationsArray = new JSONArray();
      try {
        // Walks a fixed path in the stored "user_profiles" JSON and uses only the first employee
        // profile. If any level is missing, the error is printed and locationsArray stays empty.
        JSONObject profileData = new JSONObject(sharedPreferences.getString("user_profiles", "{}"));
        locationsArray = profileData.getJSONObject("employee").getJSONArray("employee_profiles")
          .getJSONObject(0).getJSONObject("profile").getJSONObject("employee").getJSONArray("auto_manageable_locations");
      } catch (Exception ex) {
        ex.printStackTrace();
      }

      locations = new ArrayList<>();

      // If an item lacks "name" or "id", the outer catch ends the loop and locations keeps only
      // the items added before it.
      for (int i = 0; i < locationsArray.length(); i++) {
        JSONObject item = locationsArray.getJSONObject(i);
        Location location = new Location();
        location.name = item.getString("name");
        location.id = item.getInt("id");

        // Preselection matches on the name, not the id. If two entries share the session's name,
        // the later one wins.
        if (location.name.equals(mSession.autoPtLocationName))
          mSelectedLocation = location;

        locations.add(location);
      }
    } catch (Exception ex) {
    }

    mTvLocation = v.findViewById(R.id.tv_update_pt_session_location);
    mTvColor = v.findViewById(R.id.tv_update_pt_session_color);

    ViewGroup mVgLocationSelector = v.findViewById(R.id.la_update_pt_session_location_selector);
    // The selector only appears with two or more locations. With exactly one, that location is
    // selected silently. With none, mSelectedLocation stays null and the update button remains
    // disabled.
    mVgLocationSelector.setVisibility((locations.size() >= 2)? View.VISIBLE : View.GONE);

    if (locations.size() == 1 && mSelectedLocation == null)
      mSelectedLocation = locations.get(0);

    for (int i = 0; i < locations.size(); i ++) {
      Location location = locations.get(i);

      // This is the same container later stored in mVgLocationOptions. The option listeners read
      // that field only when tapped, by which point it is assigned.
      ViewGroup optionsContainer = v.findViewById(R.id.la_update_pt_session_location_selector_options);
      View option = inflater.inflate(R.layout.item_location, null, true);
      ((TextView) option.findViewById(R.id.tv_name)).setText(location.name);
      option.setTag(location);
      optionsContainer.addView(option);

      // The tapped view's tag holds its Location. Picking it collapses the list and shows the name
      // in the slate color.
      option.setOnClickListener(viewClicked -> {
        mSelectedLocation = (Location) viewClicked.getTag();
        mVgLocationOptions.setVisibility(View.GONE);
        mTvLocation.setText(mSelectedLocation.name);
        mTvLocation.setTextColor(getResources().getColor(R.color.slate, null));
        mTvLocationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
      });
    }

    mVgColor = v.findViewById(R.id.la_update_pt_session_color_selector);
    // Tapping the color header always collapses the location list first, so at most one dropdown
    // is open at a time.
    mVgColor.setOnClickListener(view -> {
      mTvLocationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
      mVgLocationOptions.setVisibility(View.GONE);

      if (colors.size() > 0) {
        if (mRvColors.getVisibility() == View.GONE) {
          mTvColorArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
          mRvColors.setVisibility(View.VISIBLE);
        } else {
          mTvColorArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
          mRvColors.setVisibility(View.GONE);
        }
      } else
        requestColors();
    });

    mVgLocationOptions = v.findViewById(R.id.la_update_pt_session_location_selector_options);

    mVgLocation = v.findViewById(R.id.la_update_pt_session_location_selector);
    // Mirrors the color header: it collapses the color grid, then toggles the location options and
    // their arrow.
    mVgLocation.setOnClickListener(view -> {
      mTvColorArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
      mRvColors.setVisibility(View.GONE);

      if (mVgLocationOptions.getVisibility() == View.GONE) {
        mTvLocationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
        mVgLocationOptions.setVisibility(View.VISIBLE);
      } else {
        mTvLocationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
        mVgLocationOptions.setVisibility(View.GONE);
      }
    });

    mEtCustomerName = v.findViewById(R.id.et_update_pt_session_customer);
    mEtCustomerName.setText(mSession.autoPtClientName);
    mEtPrice = v.findViewById(R.id.et_update_pt_session_price);
    mTvPrice = v.findViewById(R.id.tv_update_pt_session_price);

    // Only a non-null, non-zero price is prefilled. A stored zero shows an empty field, which is
    // sent as null unless the user types a price.
    if (mSession.autoPtPrice != null && mSession.autoPtPrice != 0)
      mEtPrice.setText(String.valueOf(mSession.autoPtPrice));

    // With max set to Double.MAX_VALUE, the range check rejects only negative values.
    mEtPrice.setFilters(new InputFilter[] {new MoneyValueFilter(0, Double.MAX_VALUE)});

    // Enablement does not depend on the name or price. These watchers only refresh it after edits.
    mEtCustomerName.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
        setUpdatePtSessionButtonEnabled();
      }
    });

    mEtPrice.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
        setUpdatePtSessionButtonEnabled();
      }
    });

    return v;
  }

  /**
   * The response is parsed on the listener callback. colors is reset before "success" is checked,
   * so a failed reply leaves it empty and the next header tap retries. Network failures and parse
   * errors are ignored without feedback. This needs mColorAdapter, which onViewCreated creates
   * before its first call.
   */
  private void requestColors() {
    HttpClient c = new HttpClient(new HttpClient.HttpClientListener() {
      @Override
      public void requestDidStart() {
      }

      @Override
      public void requestDidFinishOK(String response) {
        try {
          JSONObject body = new JSONObject(response);

          colors = new ArrayList<>();

          if (body.getBoolean("success")) {
            JSONArray colorsArray = body.getJSONArray("colors");

            for (int i = 0; i < colorsArray.length(); i++) {
              Color color = new Color();
              JSONObject item = colorsArray.getJSONObject(i);
              color.id = item.getInt("id");
              color.hex = item.getString("hex");
              color.selected = false;

              // The session's color is matched on its hex string. If two entries share that hex,
              // the later one becomes the selection.
              if (color.hex.equals(mSession.color)) {
                mSelectedColor = color;
                mSelectedColor.selected = true;
                mVgColorHeader.setBackgroundColor(android.graphics.Color.parseColor(mSelectedColor.hex));
              }

              colors.add(color);
            }

            mColorAdapter.setList(colors);
            setUpdatePtSessionButtonEnabled();
          }
        } catch (Exception ex) {
        }
      }

      @Override
      public void requestDidFailed(String response) {
      }

      @Override
      public boolean shouldAbort() {
        return false;
      }
    });

    c.colors();
  }

  /**
   * Enabled only when a location and a color are chosen and both date strings are non-empty.
   */
  private void setUpdatePtSessionButtonEnabled() {
    mBtUpdatePtSession.setEnabled(mSelectedLocation != null && mSelectedColor != null
      && !TextUtils.isEmpty(mDateStart) && !TextUtils.isEmpty(mDateEnd));
  }

  /**
   * onClose is reported here only when the cancel icon or a successful request has not already
   * cleared the listener.
   */
  @Override
  public void onDismiss(@NonNull DialogInterface dialog) {
    super.onDismiss(dialog);

    if (getParentFragmentManager() != null && mListener != null)
      mListener.onClose(this);
  }

  @Override
  public void onDestroyView() {
    Dialog dialog = getDialog();

    // For a retained instance, removing the dismiss message keeps destroying the view from firing
    // a dismiss on the dialog.
    if (dialog != null && getRetainInstance())
      dialog.setDismissMessage(null);

    super.onDestroyView();
  }

  /**
   * Whole amounts drop the decimals and others keep two, e.g. 25.0 gives "25" and 25.5 gives
   * "25.50". The decimal separator follows the default locale.
   */
  private String formatAmount(double amount) {
    long i = (long) amount;
    if (amount == i)
      return String.format("%d", i);

    return String.format("%.2f", amount);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Colors are laid out in a grid of five columns.
    mRvColors.setLayoutManager(new GridLayoutManager(getContext(), 5));
    mRvColors.setHasFixedSize(true);
    mRvColors.setNestedScrollingEnabled(false);
    mRvColors.setItemViewCacheSize(12);

    // A tap marks as selected every color with the same hex as the tapped item. If the grid is
    // open, it closes through the header click, which toggles because colors is non-empty. The
    // header is then tinted with the chosen color.
    mColorAdapter = new ColorSelectorAdapter(new ArrayList<>(), item -> {
      mSelectedColor = item;

      for (Color color : colors)
        color.selected = color.hex.equals(mSelectedColor.hex);

      mColorAdapter.notifyDataSetChanged();

      if (mRvColors.getVisibility() == View.VISIBLE)
        mVgColor.performClick();

      mVgColorHeader.setBackgroundColor(android.graphics.Color.parseColor(mSelectedColor.hex));

      setUpdatePtSessionButtonEnabled();
    });

    mRvColors.setAdapter(mColorAdapter);
    // Fetches the colors once the adapter exists. The following call sets the initial state, which
    // is disabled until a color arrives.
    requestColors();

    setUpdatePtSessionButtonEnabled();
  }

  public interface UpdateExpenseFragmentListener {
    void onClose(UpdatePtSessionFragment fragment);

    void onSessionUpdated(UpdatePtSessionFragment fragment);
  }

  /**
   * DigitsKeyListener(false, true) allows digits and a decimal point but no sign. filter then
   * limits the digits after the point and checks the resulting value against min and max.
   */
  static class MoneyValueFilter extends DigitsKeyListener {
    /**
     * Maximum number of digits after the decimal point; setDigits changes it.
     */
    private int digits = 2;
    double min;
    double max;

    public MoneyValueFilter(double min, double max) {
      super(false, true);
      this.min = min;
      this.max = max;
    }

    public void setDigits(int d) {
      digits = d;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
      // The parent filter returns null when it keeps the input as is, or a replacement with the
      // disallowed characters removed.
      CharSequence out = super.filter(source, start, end, dest, dstart, dend);

      // if changed, replace the source
      if (out != null) {
        source = out;
        start = 0;
        end = out.length();
      }

      int len = end - start;

      // if deleting, source is empty
      // and deleting can't break anything
      if (len == 0) {
        return source;
      }

      int dlen = dest.length();

      // Find the position of the decimal . in dest
      for (int i = 0; i < dstart; i++) {
        if (dest.charAt(i) == '.') {
          // being here means, that a number has
          // been inserted after the dot
          // check if the amount of digits is right
          double el = Double.parseDouble(dest.toString() + source.toString());
          // The range is only checked when max is positive.
          if (max > 0 && !isInRange(min, max, el)) return "";

          return (dlen - (i + 1) + len > digits) ? "" :
            new SpannableStringBuilder(source, start, end);
        }
      }

      for (int i = start; i < end; ++i) {
        if (source.charAt(i) == '.') {
          // being here means, dot has been inserted
          // check if the amount of digits is right
          if ((dlen - dend) + (end - (i + 1)) > digits)
            return "";
          else
            break;
        }
      }

      // no dot before the inserted part: only the range is checked
      double el;
      try {
        // Input that can't be parsed yet is accepted without a range check, e.g. a lone "." typed
        // into an empty field.
        el = Double.parseDouble(dest.toString() + source.toString());
      } catch (NumberFormatException e) {
        return new SpannableStringBuilder(source, start, end);
      }
      if (max > 0 && !isInRange(min, max, el)) return "";

      return new SpannableStringBuilder(source, start, end);
    }

    // [min, max] or [max, min]
    private boolean isInRange(double min, double max, double result) {
      // Both bounds are inclusive and may be given in either order.
      if (max > min) {
        return result >= min && result <= max;
      } else {
        return result >= max && result <= min;
      }
    }
  }
}
