/*
 * A dialog fragment for booking one hour range of a booking category. It shows the range's details
 * and up to four start times. It also shows a duration selector built from the slot count the
 * server reports, and either a price, a pass-to-buy selector or a pass-to-redeem notice. Creation
 * must go through newInstance, since the view code reads mBc, mHr and both pass lists directly.
 * onViewCreated and every later change of start run requestSlots, whose answer feeds bindSlots.
 * The book button sends the selection through callToCrateBooking, which may open a payment dialog
 * whose close cancels the order or booking, and the listener receives onClose or onBookingCreated.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.model.BookingCategory;
import es.ellarix.gymup.model.BookingCategoryHour;
import es.ellarix.gymup.model.CustomerCreateBookingResponse;
import es.ellarix.gymup.model.CustomerPass;
import es.ellarix.gymup.model.Pass;
import es.ellarix.gymup.model.PaymentInfo;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.CustomTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * All selection state lives in these fields and is changed by click handlers and network
 * callbacks. Nothing is saved to a Bundle, so the fields only hold what newInstance and the user
 * set in this instance.
 */
public class CreateCustomerBookingHourFragment extends BaseDialogFragment {
  /**
   * Start time sent by createBooking. It defaults to the first entry of availableStarts and is
   * replaced by a click on a start button.
   */
  private Date mSelectedStart;
  private BookingCategory mBc;
  private String mLocationName;
  private String mEmployeeName;
  private String mProductName;
  private TextView mTvStart;
  private CustomButton mBtStart0;
  private CustomButton mBtStart1;
  private CustomButton mBtStart2;
  private CustomButton mBtStart3;
  private CustomButton mBtBook;
  private CustomButton mBtCancel;
  private CustomTextView mTvTitle;
  private CustomTextView mTvSubtitle;
  private View mVLine1;
  private View mLine2;
  private TextView mTvDuration;
  private TextView mTvDurationArrow;
  private ViewGroup mVgDurationOptions;
  /**
   * Number of consecutive slots the server says can be booked from the selected start. It stays 0
   * until requestSlots answers, or is fixed at 1 when maxSlots is at most 1.
   */
  private int mAvailableSlots = 0;
  private BookingCategoryHour.AvailableDate.HourRange mHr;
  /**
   * Number of slots chosen, 1 by default and reset to 1 on every start change. It multiplies both
   * durationMinutes and unitPrice: with 30 minutes at 12.50, choosing 2 shows 60 min and 25.00€.
   */
  private int mSelectedSlotsDuration = 1;
  private ViewGroup mVgAmount;
  private ViewGroup mVgExchangeable;
  private ViewGroup mVgPassSelector;
  private ScrollView mSvPassSelector;
  private ViewGroup mVgPassSelectorOptions;
  private TextView mTvPass;
  private TextView mTvPassArrow;
  private List<Pass> mPassesToBuy;
  private List<CustomerPass> mPassesToRedeem;
  /**
   * Pass picked in the pass selector. It is sent as passId only when there are no passes to
   * redeem.
   */
  private Pass mSelectedPassToBuy;
  /**
   * Set by the PayOrderFragment callback just before the booking request is sent again. Its
   * passInfo id becomes orderPaymentId.
   */
  PaymentInfo.PaymentOption mSelectedPaymentOption = null;
  private TextView mTvAmount;

  private SharedPreferences sharedPreferences;

  /**
   * Cancel actions set this to null right after calling onClose, so the later onDismiss sees null
   * and does not report the close a second time.
   */
  CreateCustomerBookingHourFragment.CreateCustomerBookingHourFragmentListener mListener;

  public interface CreateCustomerBookingHourFragmentListener{
    void onClose(CreateCustomerBookingHourFragment f);
    void onBookingCreated(CreateCustomerBookingHourFragment f);
  }

  /**
   * Copies the names out of hr into their own fields and keeps the lists as given. None of this
   * goes into fragment arguments.
   */
  public static CreateCustomerBookingHourFragment newInstance(BookingCategory bc, BookingCategoryHour.AvailableDate.HourRange hr, List<Pass> passesToBuy, List<CustomerPass> passesToRedeem, CreateCustomerBookingHourFragmentListener listener) {
    CreateCustomerBookingHourFragment f = new CreateCustomerBookingHourFragment();
    f.mListener = listener;
    f.mBc = bc;
    f.mLocationName = hr.location;
    f.mEmployeeName = hr.employeeName;
    f.mProductName = hr.productName;
    f.mHr = hr;
    f.mPassesToBuy = passesToBuy;
    f.mPassesToRedeem = passesToRedeem;

    return f;
  }

  @Override
  public void onActivityCreated() {

  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    // When closedAfterProcessEnd(mBc) holds, no layout is inflated and null is returned as the
    // view.
    if (closedAfterProcessEnd(mBc))
      return null;
    final View v = inflater.inflate(R.layout.fragment_create_customer_booking_hours, container, false);

    // Principal color used for the book button, the title and both divider lines.
    int color = ContextResourceHelper.getPrincipalColor(getContext());

    // The close icon and the cancel button behave the same way: they notify onClose once and then
    // drop the listener.
    v.findViewById(R.id.iv_cancel_big).setOnClickListener(vv -> {
      if (mListener != null) {
        mListener.onClose(this);
        mListener = null;
      }
    });


    mTvDurationArrow = v.findViewById(R.id.tv_create_customer_booking_hours_duration_arrow);
    mVgDurationOptions = v.findViewById(R.id.la_create_customer_booking_hours_duration_selector_options);
    mBtBook = v.findViewById(R.id.bt_create_customer_booking_hours_book);
    mBtCancel = v.findViewById(R.id.bt_create_customer_booking_hours_cancel);
    mVgExchangeable = v.findViewById(R.id.la_create_customer_booking_hours_exchangeable);
    mVgPassSelector = v.findViewById(R.id.la_create_customer_booking_hour_pass_header);
    mSvPassSelector = v.findViewById(R.id.sv_create_customer_booking_hour_pass_options);
    mVgPassSelectorOptions = v.findViewById(R.id.la_create_customer_booking_hour_pass_options);
    mTvPass = v.findViewById(R.id.tv_create_customer_booking_hour_pass);
    mTvPassArrow = v.findViewById(R.id.tv_create_customer_booking_hour_pass_arrow);
    mVgAmount = v.findViewById(R.id.la_create_customer_booking_hours_amount);

    mBtBook.setBackgroundColor(color);
    mBtBook.setOnClickListener(vv -> {
      callToCrateBooking();
    });

    ContextResourceHelper.prepareCustomButton(getContext(), mBtCancel);
    mBtCancel.setOnClickListener(vv -> {
      if (mListener != null) {
        mListener.onClose(this);
        mListener = null;
      }
    });

    mTvTitle = v.findViewById(R.id.tv_create_customer_booking_hours_title);
    mTvSubtitle = v.findViewById(R.id.tv_create_customer_booking_hours_text);

    mTvTitle.setText(String.format(getString(R.string.booking_hours), mBc.name));
    mTvTitle.setTextColor(color);

    mVLine1 = v.findViewById(R.id.v_create_customer_booking_hour_line1);
    mLine2 = v.findViewById(R.id.v_create_customer_booking_hour_line2);
    mTvStart = v.findViewById(R.id.tv_create_customer_booking_hours_start);
    mTvAmount = v.findViewById(R.id.tv_create_customer_booking_hours_amount);
    // Initially shows the price of a single slot with two decimals, so 12.5 becomes "12.50€";
    // bindSlots and onSelectedStartChanged rewrite it later.
    mTvAmount.setText(String.format("%.2f€", mHr.bookingInfo.unitPrice));
    mVLine1.setBackgroundColor(color);
    mLine2.setBackgroundColor(color);
    // Date and time pattern used for the subtitle and the start field. The middle dot is quoted as
    // literal text.
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy '·' HH:mm");
    String start = sdf.format(mHr.start);

    // A non-empty location name selects the location text. Otherwise a product text is picked by
    // which pass list is non-empty, with passes to redeem taking precedence over passes to buy.
    // The inserted values are passed again so the helper can find them inside the text.
    if (!TextUtils.isEmpty(mLocationName)) {
      String text = String.format(getString(R.string.booking_hours_text), mLocationName, start);
      SpannableString str = ContextResourceHelper.getSpannableString(getContext(), text, new String[] {mLocationName, start});
      mTvSubtitle.setText(str);

    } else {
      String text;
      if (mPassesToRedeem.size() > 0) {
        text = String.format(getString(R.string.booking_product_hours_text_pass_to_redeem), mProductName, mEmployeeName, start);

      } else if (mPassesToBuy.size() > 0) {
        text = String.format(getString(R.string.booking_product_hours_text_pass_to_buy), mProductName, mEmployeeName, start);

      } else {
        text = String.format(getString(R.string.booking_product_hours_text), mProductName, mEmployeeName, start);
      }
      SpannableString str = ContextResourceHelper.getSpannableString(getContext(), text, new String[] {mProductName, mEmployeeName, start});
      mTvSubtitle.setText(str);
    }

    mBtStart0 = v.findViewById(R.id.bt_create_customer_booking_hours_available_starts0);
    mBtStart1 = v.findViewById(R.id.bt_create_customer_booking_hours_available_starts1);
    mBtStart2 = v.findViewById(R.id.bt_create_customer_booking_hours_available_starts2);
    mBtStart3 = v.findViewById(R.id.bt_create_customer_booking_hours_available_starts3);

    // Each of the four buttons shows the HH:mm of the matching availableStarts entry, or empty
    // text when the list has fewer entries.
    mBtStart0.setText(mHr.availableStarts.size() > 0 ? (new SimpleDateFormat("HH:mm")).format(mHr.availableStarts.get(0)) : "");
    mBtStart1.setText(mHr.availableStarts.size() > 1 ? (new SimpleDateFormat("HH:mm")).format(mHr.availableStarts.get(1)) : "");
    mBtStart2.setText(mHr.availableStarts.size() > 2 ? (new SimpleDateFormat("HH:mm")).format(mHr.availableStarts.get(2)) : "");
    mBtStart3.setText(mHr.availableStarts.size() > 3 ? (new SimpleDateFormat("HH:mm")).format(mHr.availableStarts.get(3)) : "");

    // A start click highlights the button, stores its start and then calls onSelectedStartChanged,
    // which re-queries slots when more than one slot may be booked.
    mBtStart0.setOnClickListener(vv -> {
      setStartSelected((CustomButton) vv);
      mSelectedStart = mHr.availableStarts.get(0);
      onSelectedStartChanged();
    });
    mBtStart1.setOnClickListener(vv -> {
      setStartSelected((CustomButton) vv);
      mSelectedStart = mHr.availableStarts.get(1);
      onSelectedStartChanged();
    });
    mBtStart2.setOnClickListener(vv -> {
      // Buttons 2 and 3 ignore clicks when the list has no entry for them, so blank buttons do
      // nothing.
      if (mHr.availableStarts.size() <= 2) return;
      setStartSelected((CustomButton) vv);
      mSelectedStart = mHr.availableStarts.get(2);
      onSelectedStartChanged();
    });
    mBtStart3.setOnClickListener(vv -> {
      if (mHr.availableStarts.size() <= 3) return;
      setStartSelected((CustomButton) vv);
      mSelectedStart = mHr.availableStarts.get(3);
      onSelectedStartChanged();
    });

    // The first start button is highlighted and selected by default.
    setStartSelected(mBtStart0);
    if (mHr.availableStarts.size() > 0) {
      mSelectedStart = mHr.availableStarts.get(0);
    }

    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(v.getContext());

    mTvDuration = v.findViewById(R.id.tv_create_customer_booking_hours_duration);
    mTvDuration.setText(String.format("%dmin", mHr.bookingInfo.durationMinutes));

    // With a single start the choice row is hidden below, so that start is used without any user
    // selection.
    if (mHr.availableStarts.size() == 1) {
      mSelectedStart = mHr.availableStarts.get(0);
    }
    v.findViewById(R.id.la_create_customer_booking_hours_available_starts).setVisibility(mHr.availableStarts.size() > 1 ? View.VISIBLE : View.GONE);

    // The start field shows the range's own start in the date pattern, not the time picked on a
    // start button.
    mTvStart.setText(start);

    // Visibility follows the same precedence as the subtitle. Passes to redeem show the
    // pass-to-redeem notice and the second line. Passes to buy show only the pass selector. With
    // no passes at all, the price is shown.
    if (mPassesToRedeem.size() > 0) {
      mVgPassSelector.setVisibility(View.GONE);
      mVgAmount.setVisibility(View.GONE);
      mVgExchangeable.setVisibility(View.VISIBLE);
      mLine2.setVisibility(View.VISIBLE);

    } else if (mPassesToBuy.size() > 0) {
      mVgPassSelector.setVisibility(View.VISIBLE);
      mVgAmount.setVisibility(View.GONE);
      mVgExchangeable.setVisibility(View.GONE);
      mLine2.setVisibility(View.GONE);

    } else {
      mVgPassSelector.setVisibility(View.GONE);
      mVgAmount.setVisibility(View.VISIBLE);
      mVgExchangeable.setVisibility(View.GONE);
      mLine2.setVisibility(View.VISIBLE);
    }

    // One option button is built per pass to buy, and each button's tag holds its Pass. The
    // options container's tag holds the currently selected button, so the next click can deselect
    // it.
    for (int i = 0; i < mPassesToBuy.size(); i++) {
      Pass p = mPassesToBuy.get(i);

      View vItem = inflater.inflate(R.layout.item_business_selector, null, false);
      final CustomButton b = vItem.findViewById(R.id.bt_item_business_selector);
      b.setText(String.format("%s (%d UNID) · %.2f €", p.name.toUpperCase(), p.units, p.totalPrice));

      b.setTag(p);
      b.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));
      // A button starts selected only if mSelectedPassToBuy already matches its id. In that case
      // it also becomes the container's tagged selection.
      b.setSelected(mSelectedPassToBuy != null && mSelectedPassToBuy.id == p.id);

      if (mSelectedPassToBuy != null && mSelectedPassToBuy.id == p.id) {
        mVgPassSelectorOptions.setTag(b);
      }

      mVgPassSelectorOptions.addView(vItem);
      // Click order: deselect the previous button, select this one, remember it, record the Pass,
      // copy the label into the header, then collapse the list.
      b.setOnClickListener(vv -> {

        if (mVgPassSelectorOptions.getTag() != null) {
          ((Button)mVgPassSelectorOptions.getTag()).setSelected(false);
        }
        b.setSelected(true);
        mVgPassSelectorOptions.setTag(b);

        mSelectedPassToBuy = (Pass) vv.getTag();
        mTvPass.setText(b.getText());
        mTvPass.setTextColor(getResources().getColor(R.color.slate, null));

        collapsePassSelector();
      });

      // With exactly one pass, performClick runs the handler registered just above. The pass is
      // therefore chosen and passId set without a user tap.
      if (mPassesToBuy.size() == 1) {
        b.performClick();
      }
    }

    // The header toggles the options list by its current visibility.
    mVgPassSelector.setOnClickListener(vv -> {

      if (mSvPassSelector.getVisibility() == View.GONE) {
        unCollapsePassSelector();
        

      } else {
        collapsePassSelector();
      }
    });

    // Place the pass options list right below the pass selector header
    // Posted so that the header has been laid out and its window position and measured height are
    // known.
    v.post(new Runnable() {
      public void run() {
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) mSvPassSelector.getLayoutParams();
        int[] location = new int[2];
        mVgPassSelector.getLocationInWindow(location);
        // The top margin is set to the header's bottom edge in window coordinates. A header at y
        // 400 with a measured height of 120 gives a margin of 520.
        params2.topMargin = location[1] + mVgPassSelector.getMeasuredHeight();
      }
    });
    return v;
  }

  /**
   * Builds an HttpClient whose listener handles the answer, then sends the current selection. It
   * runs again from onPaymentOptionSelected once a payment option is stored, so the same request
   * is repeated with orderPaymentId filled in.
   */
  public void callToCrateBooking() {
    HttpClient h = new HttpClient(new HttpClient.HttpClientListener() {
      @Override
      public void requestDidStart() {
        showProgressDialog(true);
      }

      @Override
      public void requestDidFinishOK(String response) {

        try {
          // optBoolean returns false when "success" is missing, so such a response goes to the
          // error branch.
          JSONObject json = new JSONObject(response);
          boolean success = json.optBoolean("success");
          if (success) {
            CustomerCreateBookingResponse res = JSONParser.parseCustomerCreateBookingResponse(json);

            // Payment info in the response means a payment step must follow. Without it the
            // booking counts as created and the listener is told at once.
            if (res.payment_info != null) {

              showProgressDialog(false);

              // Payment options present open PayOrderFragment; an empty options list opens
              // NoPaymentOptionFragment instead.
              if (res.payment_info.payment_options.size() > 0) {
              PayOrderFragment f = PayOrderFragment.newInstance(res.payment_info, null, new PayOrderFragment.PayOrderFragmentListener() {
                // Each listener keeps its own flags. mPaymentDone stops any cancellation after
                // payment, and mCancelDone lets the cancel request run at most once even if
                // onClose arrives twice.
                boolean mPaymentDone = false;
                boolean mCancelDone = false;
                @Override
                public void onPaymentDone(PayOrderFragment f) {
                  mPaymentDone = true;
                  f.dismiss();
                  mListener.onBookingCreated(CreateCustomerBookingHourFragment.this);
                }

                @Override
                public void onPaymentOptionSelected(PayOrderFragment f, PaymentInfo.PaymentOption selected) {
                  mSelectedPaymentOption = selected;
                  callToCrateBooking();
                }

                @Override
                public void onClose(PayOrderFragment f) {
                  f.dismiss();
                  if (!mPaymentDone && !mCancelDone) {
                    mCancelDone = true;
                    // A positive order id is cancelled as an order; otherwise the booking itself
                    // is cancelled by its id.
                    if (res.payment_info.order_id != null && res.payment_info.order_id > 0) {

                      HttpClient h = new HttpClient(new HttpClient.HttpClientListener() {
                        @Override
                        public void requestDidStart() {
                        }

                        @Override
                        public void requestDidFinishOK(String response) {
                          // Whether the cancel request succeeds or fails, the listener receives
                          // onClose.
                          mCancelDone = true;
                          if (mListener != null) {
                            mListener.onClose(CreateCustomerBookingHourFragment.this);
                          }
                        }

                        @Override
                        public void requestDidFailed(String error) {
                          // The toast is wrapped so that an exception from showing it cannot stop
                          // the onClose call that follows.
                          try {
                            Toast.makeText(getContext(), "Error inesperado", Toast.LENGTH_LONG).show();
                          } catch (Exception e) {
                          }
                          if (mListener != null) {
                            mListener.onClose(CreateCustomerBookingHourFragment.this);
                          }
                        }

                        @Override
                        public boolean shouldAbort() {
                          return false;
                        }
                      });
                      h.cancelOrder(res.payment_info.order_id, null, SharedPreferencesHelper.customerId());

                    } else {
                      HttpClient h = new HttpClient(new HttpClient.HttpClientListener() {
                        @Override
                        public void requestDidStart() {
                        }

                        @Override
                        public void requestDidFinishOK(String response) {
                          mCancelDone = true;
                          if (mListener != null) {
                            mListener.onClose(CreateCustomerBookingHourFragment.this);
                          }
                        }

                        @Override
                        public void requestDidFailed(String error) {
                          try {
                            Toast.makeText(getContext(), "Error inesperado", Toast.LENGTH_LONG).show();
                          } catch (Exception e) {
                          }
                          if (mListener != null) {
                            mListener.onClose(CreateCustomerBookingHourFragment.this);
                          }
                        }

                        @Override
                        public boolean shouldAbort() {
                          return false;
                        }
                      });
                      h.cancelBooking(res.booking.id);
                    }
                  }
                }
              });
              f.show(getParentFragmentManager(), "dialog");
              } else {
                // Here the dialog can only report payment done or close. A close always cancels
                // the booking by id, without the order branch.
                NoPaymentOptionFragment f = NoPaymentOptionFragment.newInstance(res.payment_info, null, new NoPaymentOptionFragment.NoPaymentOptionFragmentListener() {
                  private boolean mPaymentDone = false;
                  private boolean mCancelDone = false;
                  @Override
                  public void onClose(NoPaymentOptionFragment f) {
                    f.dismiss();
                    if (!mPaymentDone && !mCancelDone) {
                      mCancelDone = true;

                        HttpClient h = new HttpClient(new HttpClient.HttpClientListener() {
                          @Override
                          public void requestDidStart() {
                          }

                          @Override
                          public void requestDidFinishOK(String response) {
                            mListener.onClose(CreateCustomerBookingHourFragment.this);
                          }

                          @Override
                          public void requestDidFailed(String error) {
                            try {
                              Toast.makeText(getContext(), "Error inesperado", Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                            }
                            if (mListener != null) {
                              mListener.onClose(CreateCustomerBookingHourFragment.this);
                            }
                          }

                          @Override
                          public boolean shouldAbort() {
                            return false;
                          }
                        });

                        h.cancelBooking(res.booking.id);
                    }
                  }

                  @Override
                  public void onPaymentDone(NoPaymentOptionFragment f) {
                    mPaymentDone = true;
                    f.dismiss();
                    mListener.onBookingCreated(CreateCustomerBookingHourFragment.this);
                  }
                });
                f.show(getParentFragmentManager(), "dialog");
              }

            } else {
              mListener.onBookingCreated(CreateCustomerBookingHourFragment.this);
            }

          } else {
            showProgressDialog(false);

            // The message is the first entry of the "errors" array. A missing array or entry
            // throws into the empty catch, so {"success":false} ends with the default text.
            String errorText = "";
            try {
              errorText = json.optJSONArray("errors").getString(0);
            } catch (Exception e) {
            }


            if (TextUtils.isEmpty(errorText)) {
              errorText = "Error creando reserva";
            }

            new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                .setMessage(errorText)
                .setTitle("Error")
                .setCancelable(false)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                })
                .show();
          }
        } catch(Exception e) {
          // Any exception while parsing or handling a successful response ends here with the
          // generic booking error dialog.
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
              })
              .show();
        }
      }

      @Override
      public void requestDidFailed(String error) {
        // A transport failure hides the progress dialog and shows the generic error. Any exception
        // from building the dialog is swallowed.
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
              })
              .show();
        } catch (Exception e) {

        }
      }

      @Override
      public boolean shouldAbort() {
        return false;
      }
    });

    // Request parameters: the booking configuration, product and employee come from the hour
    // range's params, and the slot count comes from the duration choice.
    final Long bookingConfigurationId = mHr.bookingInfo.params.bookingConfigurationId;
    final int numberSlots = mSelectedSlotsDuration;
    // The start is formatted as day/month/year, the literal dot, hours, minutes and seconds,
    // followed by the numeric time zone offset.
    final String start = (new SimpleDateFormat("dd/MM/yyyy '·' HH:mm:ssZZZ")).format(mSelectedStart);
    final Long productId = mHr.bookingInfo.params.productId;
    final Long employeeUserId = mHr.bookingInfo.params.employeeUserId;
    // Fixed values: no company, one person and no coupon.
    final Long userCompanyId = null;
    final int totalPeople = 1;
    final Boolean useCoupon = false;
    // passId is sent only when nothing can be redeemed and a pass to buy was picked. If the redeem
    // list has entries, it is null even with a pass selected.
    final Long passId = ((mPassesToRedeem == null || mPassesToRedeem.size() == 0) && mSelectedPassToBuy != null) ? mSelectedPassToBuy.id : null;
    // orderPaymentId is set only after a payment option carrying pass info was chosen in
    // PayOrderFragment.
    final Long orderPaymentId = (mSelectedPaymentOption != null && mSelectedPaymentOption.passInfo != null) ? mSelectedPaymentOption.passInfo.id : null;

    h.createBooking(bookingConfigurationId,
        numberSlots,
        start,
        productId,
        employeeUserId,
        userCompanyId,
        totalPeople,
        useCoupon,
        passId,
        orderPaymentId);
  }

  /**
   * Collapsing and expanding both swap the arrow text and the visibility of the options scroll
   * view.
   */
  public void collapsePassSelector() {
    mTvPassArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
    mSvPassSelector.setVisibility(View.GONE);
  }

  public void unCollapsePassSelector() {
    mTvPassArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
    mSvPassSelector.setVisibility(View.VISIBLE);
  }

  /**
   * Asks the server how many slots are free from the given start. On success it stores
   * "number_available_slots" and calls bindSlots; optInt gives 0 when the key is missing, which
   * builds no options. A false success, a parse failure or a transport failure each show a toast.
   */
  void requestSlots(Date start) {

    HttpClient h = new HttpClient(new HttpClient.HttpClientListener() {
      @Override
      public void requestDidStart() {
        showProgressDialog(true);
      }

      @Override
      public void requestDidFinishOK(String response) {
        showProgressDialog(false);

        try {

          JSONObject json = new JSONObject(response);
          boolean success = json.optBoolean("success");

          if (success) {
            mAvailableSlots = json.optInt("number_available_slots");
            bindSlots();

          } else {
            Toast.makeText(getContext(), "Error inesperado", Toast.LENGTH_LONG).show();
          }
        } catch (Exception e) {
          Toast.makeText(getContext(), "Error inesperado", Toast.LENGTH_LONG).show();
        }
      }

      @Override
      public void requestDidFailed(String error) {
        try {
          showProgressDialog(false);
          Toast.makeText(getContext(), "Error inesperado", Toast.LENGTH_LONG).show();
        } catch (Exception e) {

        }

      }

      @Override
      public boolean shouldAbort() {
        return false;
      }
    });
    // The start is sent as year-month-day, a literal T and the time, followed by the numeric zone
    // offset.
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    String startStr = f.format(start);

    h.getAvailableSlotsFromStarts(mBc.id, mHr.bookingInfo.params.bookingConfigurationId, startStr);
  }

  /**
   * This only runs when more than one slot may be booked, since only then does the duration depend
   * on the start. It clears the old options, resets duration and price to one slot and hides the
   * list before querying again. bindSlots appends options without clearing them, so it relies on
   * this reset.
   */
  private void onSelectedStartChanged() {
    if (mHr.bookingInfo.maxSlots > 1) {
      mAvailableSlots = 0;
      mSelectedSlotsDuration = 1;
      mVgDurationOptions.removeAllViews();
      mVgDurationOptions.setVisibility(View.GONE);
      mTvDurationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
      mTvDuration.setText(String.format("%dmin", mHr.bookingInfo.durationMinutes));
      mTvAmount.setText(String.format("%.2f€", mHr.bookingInfo.unitPrice));
      requestSlots(mSelectedStart);
    }
  }

  /**
   * Adds one option per slot count from 1 up to the smaller of mAvailableSlots and maxSlots. With
   * 5 available, a maxSlots of 3 and 30-minute slots, it offers 30, 60 and 90 min.
   */
  void bindSlots() {
    for (int i = 1; i <= mAvailableSlots && i <= mHr.bookingInfo.maxSlots; i++) {
      final ViewGroup vgDurationOptions = getView().findViewById(R.id.la_create_customer_booking_hours_duration_selector_options);

      View vItem = getLayoutInflater().inflate(R.layout.item_duration, null, true);
      TextView tv = vItem.findViewById(R.id.tv_duration);
      int min = mHr.bookingInfo.durationMinutes * i;
      tv.setText(String.format("%d min", min));
      vItem.setTag(i);
      vgDurationOptions.addView(vItem);
      vItem.setOnClickListener(vv -> {
        // The tag holds the slot count. The price becomes count times unitPrice, so 2 slots at
        // 12.50 show 25.00€.
        mSelectedSlotsDuration = (int)vv.getTag();
        mVgDurationOptions.setVisibility(View.GONE);
        mTvDuration.setText(String.format("%d min", mSelectedSlotsDuration * mHr.bookingInfo.durationMinutes));
        mTvDuration.setTextColor(getResources().getColor(R.color.slate));
        mTvDurationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
        mTvAmount.setText(String.format("%.2f€", mSelectedSlotsDuration * mHr.bookingInfo.unitPrice));
      });
    }

    // The duration header toggles the options only when more than one slot is available; otherwise
    // a click changes nothing.
    getView().findViewById(R.id.vg_create_customer_booking_hours_duration).setOnClickListener(vv -> {
      if (mAvailableSlots > 1) {
        mTvDurationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));

        if (mVgDurationOptions.getVisibility() == View.GONE) {
          mTvDurationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
          mVgDurationOptions.setVisibility(View.VISIBLE);

        } else {
          mTvDurationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
          mVgDurationOptions.setVisibility(View.GONE);
        }
      }
    });

    // The arrow is hidden only when exactly one slot is available. A count of 0 still shows it,
    // although the header then ignores clicks.
    if (mAvailableSlots == 1) {
      mTvDurationArrow.setVisibility(View.GONE);
    } else {
      mTvDurationArrow.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Gives the passed button the principal color with white text, and every other start button the
   * default drawable with grey text. When b is one of the four buttons, exactly one is
   * highlighted.
   */
  void setStartSelected(CustomButton b) {
    int principalColor = ContextResourceHelper.getPrincipalColor(getContext());

    if (b == mBtStart0) {
      mBtStart0.setBackgroundColor(principalColor);
      mBtStart0.setTextColor(Color.WHITE);
    } else {
      mBtStart0.setBackground(getResources().getDrawable(R.drawable.bg_tv_schedule_session_info));
      mBtStart0.setTextColor(getResources().getColor(R.color.cool_grey));
    }

    if (b == mBtStart1) {

      mBtStart1.setBackgroundColor(principalColor);
      mBtStart1.setTextColor(Color.WHITE);
    } else {
      mBtStart1.setBackground(getResources().getDrawable(R.drawable.bg_tv_schedule_session_info));
      mBtStart1.setTextColor(getResources().getColor(R.color.cool_grey));
    }

    if (b == mBtStart2) {
      mBtStart2.setBackgroundColor(principalColor);
      mBtStart2.setTextColor(Color.WHITE);
    } else {
      mBtStart2.setBackground(getResources().getDrawable(R.drawable.bg_tv_schedule_session_info));
      mBtStart2.setTextColor(getResources().getColor(R.color.cool_grey));
    }

    if (b == mBtStart3) {
      mBtStart3.setBackgroundColor(principalColor);
      mBtStart3.setTextColor(Color.WHITE);

    } else {
      mBtStart3.setBackground(getResources().getDrawable(R.drawable.bg_tv_schedule_session_info));
      mBtStart3.setTextColor(getResources().getColor(R.color.cool_grey));
    }
  }

  /**
   * Reports the close through onClose only while the listener is still set. Paths that already
   * reported the close have nulled it, so it is not reported twice.
   */
  @Override
  public void onDismiss(@NonNull DialogInterface dialog) {
    super.onDismiss(dialog);
    FragmentManager manager = getParentFragmentManager();
    if (manager != null && mListener != null) {
      mListener.onClose(this);
    }
  }

  @Override
  public void onDestroyView() {
    // For a retained instance, the dialog's dismiss message is cleared so that tearing down the
    // view does not deliver a dismiss.
    Dialog dialog = getDialog();
    if ((dialog != null) && getRetainInstance())
      dialog.setDismissMessage(null);

    super.onDestroyView();
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The slot count is fetched only when more than one slot can be booked; otherwise it is fixed
    // at 1. The first query uses the first available start, so availableStarts must not be empty.
    if (mHr.bookingInfo.maxSlots > 1) {
      requestSlots(mHr.availableStarts.get(0));

    } else {
      // With maxSlots at most 1 no request is made: the count is fixed at 1, bindSlots builds the
      // single option and the arrow is hidden.
      mAvailableSlots = 1;
      bindSlots();
    }
  }
}
