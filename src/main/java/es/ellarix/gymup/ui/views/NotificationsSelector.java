/*
 * Implements a dropdown filter for notification types: a title row opens and closes a list of
 * option rows, and one option row or the all row becomes the current choice. The chosen type codes
 * live in selectedOptions. Every click handler rewrites that set, repaints the affected rows,
 * refreshes the title text, and reports the set and title to the registered listener. It then
 * toggles the list through titleButtonClick, which closes it when it is open. The chosen row is
 * painted in principalColor and the other rows from color resources, while lastSelectedTvOption
 * remembers which option row to unpaint on the next choice.
 */
package es.ellarix.gymup.ui.views;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import es.ellarix.gymup.R;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A custom view whose whole content is inflated from a layout in init; its public surface is the
 * listener and color setters, titleButtonClick and getSelectedOptionText.
 */
public class NotificationsSelector extends LinearLayout {
    /**
     * Type codes start at 1 so each code is also its own index into TYPE_RESOURCES, whose slot 0
     * holds the all label. They are instance fields, so callers need an instance to read them.
     */
    public final int TYPE_MESSAGES = 1;
    public final int TYPE_REMINDER = 2;
    public final int TYPE_REPLACEMENT = 3;
    public final int TYPE_PERMISSIONS = 4;
    public final int TYPE_STAFF = 5;
    public final int TYPE_INOUTS = 6;
    /**
     * Label resources indexed by type code. For example, TYPE_STAFF is 5 and reads slot 5,
     * notification_type_staff, so the order here must match the codes above.
     */
    private static final int[] TYPE_RESOURCES = {
            R.string.notification_type_all,
            R.string.notification_type_messages,
            R.string.notification_type_reminder,
            R.string.notification_type_replacement,
            R.string.notification_type_permissions,
            R.string.notification_type_staff,
            R.string.notification_type_inouts
    };

    /**
     * Chosen type codes in insertion order; empty means all types. The shown handlers keep at most
     * one entry, since manageOptionClick clears before adding and the all handler only clears.
     */
    private Set<Integer> selectedOptions = new LinkedHashSet<Integer>();
    /**
     * Text and icon of the option row currently painted as chosen. Both are null until the first
     * option click and are assigned together, so checking only the text for null also covers the
     * icon.
     */
    private TextView lastSelectedTvOption;
    private TextView lastSelectedTvOptionIcon;
    /**
     * Receives every selection change and must be set before any option or all click, because
     * notifySelectionChanged calls it directly.
     */
    private NotificationSelectorListener mNotificationTypeSelectorListener;
    /**
     * Background and icon color for the chosen row; init loads the default from a color resource.
     */
    private int principalColor;


    /**
     * Affects only rows painted after the call: the click lambdas read the field when they run,
     * but rows already painted keep their old color.
     */
    public void setPrincipalColor(int principalColor) {
        this.principalColor = principalColor;
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void setNotificationTypeSelectorListener(NotificationSelectorListener mNotificationTypeSelectorListener) {
        this.mNotificationTypeSelectorListener = mNotificationTypeSelectorListener;
    }

    /**
     * The array passed to onSelectionChanged follows the insertion order of selectedOptions.
     */
    public interface NotificationSelectorListener {
        /**
         * Called when user changes the selected option or options
         * @param selectedTypes the selected types (TYPE_MESSAGES, TYPE_REMINDER, TYPE_REPLACEMENT, TYPE_PERMISSIONS, TYPE_STAFF or TYPE_INOUTS). Empty when all types are selected.
         * @param selectedTitleText the text that is displayed in the options selector
         */
        void onSelectionChanged(Integer[] selectedTypes, String selectedTitleText);
    }

    /**
     * Each of the four constructors runs init after the superclass setup, so every creation path,
     * from code or from XML, builds the same children and handlers.
     */
    public NotificationsSelector(Context context) {
        super(context);

        init();
    }

    public NotificationsSelector(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public NotificationsSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public NotificationsSelector(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    /**
     * Builds the child views and wires the click handlers. Every lookup goes through findViewById
     * on this view, so the inflated tree must be attached first.
     */
    private void init() {
        this.principalColor = ContextCompat.getColor (getContext(), R.color.principalColor);

        // Inflates the view
        View view = LayoutInflater.from(getContext()).inflate(R.layout.la_notification_type_selector, null);
        // The tree is inflated without a parent and then attached, so the layout root's own
        // layout_ attributes are not applied and addView uses default layout parameters.
        addView(view);

        // The expandable layout container must be initially hidden
        findViewById(R.id.la_notifications_selector_options).setVisibility(View.GONE);

        // Finds all of the buttons, texts and icons
        Button titleButton = findViewById(R.id.bt_notifications_selector_title);
        // The checking, invoice and maintenance rows are looked up so the all handler can reset
        // them; no click handler is attached to them here.
        Button allButton = findViewById(R.id.bt_notifications_selector_all);
        Button checkingButton = findViewById(R.id.bt_notifications_selector_checking);
        Button invoiceButton = findViewById(R.id.bt_notifications_selector_invoice);
        Button maintenanceButton = findViewById(R.id.bt_notifications_selector_maintenance);
        Button messagesOptionButton = findViewById(R.id.bt_notifications_selector_messages);
        Button permissionOptionButton = findViewById(R.id.bt_notifications_selector_permission);
        Button reminderOptionButton = findViewById(R.id.bt_notifications_selector_reminder);
        Button replacementOptionButton = findViewById(R.id.bt_notifications_selector_replacement);
        Button inoutsOptionButton = findViewById(R.id.bt_notifications_selector_inouts);
        Button staffOptionButton = findViewById(R.id.bt_notifications_selector_staff);

        TextView allText = findViewById(R.id.tv_notifications_selector_all);
        TextView checkingText = findViewById(R.id.tv_notifications_selector_checking);
        TextView invoiceText = findViewById(R.id.tv_notifications_selector_invoice);
        TextView maintenanceText = findViewById(R.id.tv_notifications_selector_maintenance);
        final TextView messagesOptionText = findViewById(R.id.tv_notifications_selector_messages);
        final TextView permissionOptionText = findViewById(R.id.tv_notifications_selector_permission);
        TextView reminderOptionText = findViewById(R.id.tv_notifications_selector_reminder);
        TextView replacementOptionText = findViewById(R.id.tv_notifications_selector_replacement);
        TextView staffOptionText = findViewById(R.id.tv_notifications_selector_staff);
        TextView inoutsOptionText = findViewById(R.id.tv_notifications_selector_inouts);


        TextView allIcon = findViewById(R.id.tv_notifications_selector_all_icon);
        TextView checkingIcon = findViewById(R.id.tv_notifications_selector_checking_icon);
        TextView invoiceIcon = findViewById(R.id.tv_notifications_selector_invoice_icon);
        TextView maintenanceIcon = findViewById(R.id.tv_notifications_selector_maintenance_icon);
        final TextView messagesOptionIcon = findViewById(R.id.tv_notifications_selector_messages_icon);
        final TextView permissionOptionIcon = findViewById(R.id.tv_notifications_selector_permission_icon);
        final TextView reminderOptionIcon = findViewById(R.id.tv_notifications_selector_reminder_icon);
        final TextView replacementOptionIcon = findViewById(R.id.tv_notifications_selector_replacement_icon);
        final TextView staffOptionIcon = findViewById(R.id.tv_notifications_selector_staff_icon);
        final TextView inoutsOptionIcon = findViewById(R.id.tv_notifications_selector_inouts_icon);

        // Opens or closes the option list.
        titleButton.setOnClickListener((View v) -> {
            titleButtonClick();
        });

        // Choosing all empties the set and repaints every row. The all row gets principalColor,
        // and each other row gets the unselected colors with its button flag cleared.
        allButton.setOnClickListener(view1 -> {
            selectedOptions.clear();

            allText.setBackgroundColor(principalColor);
            allText.setTextColor(ContextCompat.getColor (getContext(), R.color.notifications_selector_item_selected_text_color));
            allIcon.setTextColor(principalColor);

            checkingButton.setSelected(false);
            checkingText.setBackgroundColor(ContextCompat.getColor (getContext(), R.color.notifications_selector_item_unselected_background_color));
            checkingText.setTextColor(ContextCompat.getColor (getContext(), R.color.notifications_selector_item_unselected_text_color));
            checkingIcon.setTextColor(ContextCompat.getColor (getContext(), R.color.notifications_selector_item_unselected_text_color));

            invoiceButton.setSelected(false);
            invoiceText.setBackgroundColor(ContextCompat.getColor (getContext(), R.color.notifications_selector_item_unselected_background_color));
            invoiceText.setTextColor(ContextCompat.getColor (getContext(), R.color.notifications_selector_item_unselected_text_color));
            invoiceIcon.setTextColor(ContextCompat.getColor (getContext(), R.color.notifications_selector_item_unselected_text_color));

            maintenanceButton.setSelected(false);
            maintenanceText.setBackgroundColor(ContextCompat.getColor (getContext(), R.color.notifications_selector_item_unselected_background_color));
            maintenanceText.setTextColor(ContextCompat.getColor (getContext(), R.color.notifications_selector_item_unselected_text_color));
            maintenanceIcon.setTextColor(ContextCompat.getColor (getContext(), R.color.notifications_selector_item_unselected_text_color));

            messagesOptionButton.setSelected(false);
            messagesOptionText.setBackgroundColor(ContextCompat.getColor (getContext(), R.color.notifications_selector_item_unselected_background_color));
            messagesOptionText.setTextColor(ContextCompat.getColor (getContext(), R.color.notifications_selector_item_unselected_text_color));
            messagesOptionIcon.setTextColor(ContextCompat.getColor (getContext(), R.color.notifications_selector_item_unselected_text_color));

            permissionOptionButton.setSelected(false);
            permissionOptionText.setBackgroundColor(ContextCompat.getColor (getContext(), R.color.notifications_selector_item_unselected_background_color));
            permissionOptionText.setTextColor(ContextCompat.getColor (getContext(), R.color.notifications_selector_item_unselected_text_color));
            permissionOptionIcon.setTextColor(ContextCompat.getColor (getContext(), R.color.notifications_selector_item_unselected_text_color));

            reminderOptionButton.setSelected(false);
            reminderOptionText.setBackgroundColor(ContextCompat.getColor (getContext(), R.color.notifications_selector_item_unselected_background_color));
            reminderOptionText.setTextColor(ContextCompat.getColor (getContext(), R.color.notifications_selector_item_unselected_text_color));
            reminderOptionIcon.setTextColor(ContextCompat.getColor (getContext(), R.color.notifications_selector_item_unselected_text_color));

            replacementOptionButton.setSelected(false);
            replacementOptionText.setBackgroundColor(ContextCompat.getColor (getContext(), R.color.notifications_selector_item_unselected_background_color));
            replacementOptionText.setTextColor(ContextCompat.getColor (getContext(), R.color.notifications_selector_item_unselected_text_color));
            replacementOptionIcon.setTextColor(ContextCompat.getColor (getContext(), R.color.notifications_selector_item_unselected_text_color));

            inoutsOptionButton.setSelected(false);
            inoutsOptionText.setBackgroundColor(ContextCompat.getColor (getContext(), R.color.notifications_selector_item_unselected_background_color));
            inoutsOptionText.setTextColor(ContextCompat.getColor (getContext(), R.color.notifications_selector_item_unselected_text_color));
            inoutsOptionIcon.setTextColor(ContextCompat.getColor (getContext(), R.color.notifications_selector_item_unselected_text_color));

            staffOptionButton.setSelected(false);
            staffOptionText.setBackgroundColor(ContextCompat.getColor (getContext(), R.color.notifications_selector_item_unselected_background_color));
            staffOptionText.setTextColor(ContextCompat.getColor (getContext(), R.color.notifications_selector_item_unselected_text_color));
            staffOptionIcon.setTextColor(ContextCompat.getColor (getContext(), R.color.notifications_selector_item_unselected_text_color));

            // The title text is refreshed before the listener is notified, because
            // notifySelectionChanged reads that text back from the title view. The final toggle
            // closes the open list and sets the all button flag through updateOptionAllSelected.
            setSelectedTitleOption();
            notifySelectionChanged();
            titleButtonClick();
        });

        // Each lambda reads principalColor and the button's current flag at click time. The
        // negated flag only toggles the button's selected state, while manageOptionClick always
        // makes this type the single choice.
        messagesOptionButton.setOnClickListener(view1 -> manageOptionClick(messagesOptionButton, messagesOptionText, messagesOptionIcon, TYPE_MESSAGES, principalColor, !messagesOptionButton.isSelected()));
        permissionOptionButton.setOnClickListener(view1 -> manageOptionClick(permissionOptionButton, permissionOptionText, permissionOptionIcon, TYPE_PERMISSIONS, principalColor, !permissionOptionButton.isSelected()));
        reminderOptionButton.setOnClickListener(view1 -> manageOptionClick(reminderOptionButton, reminderOptionText, reminderOptionIcon, TYPE_REMINDER, principalColor, !reminderOptionButton.isSelected()));
        replacementOptionButton.setOnClickListener(view1 -> manageOptionClick(replacementOptionButton, replacementOptionText, replacementOptionIcon, TYPE_REPLACEMENT, principalColor, !replacementOptionButton.isSelected()));
        staffOptionButton.setOnClickListener(view1 -> manageOptionClick(staffOptionButton, staffOptionText, staffOptionIcon, TYPE_STAFF, principalColor, !staffOptionButton.isSelected()));
        inoutsOptionButton.setOnClickListener(view1 -> manageOptionClick(inoutsOptionButton, inoutsOptionText, inoutsOptionIcon, TYPE_INOUTS, principalColor, !inoutsOptionButton.isSelected()));
    }

    /**
     * Public, so callers can also open or close the list. The title button's selected flag records
     * whether the list is open: selected means open.
     */
    public void titleButtonClick() {
        Button titleButton = findViewById(R.id.bt_notifications_selector_title);
        TextView titleIcon = findViewById(R.id.tv_notifications_selector_title_icon);

        // Closing: hide the list, show the down arrow and refresh the title from the current set.
        if (titleButton.isSelected()) {
            findViewById(R.id.la_notifications_selector_options).setVisibility(View.GONE);
            titleIcon.setText(Html.fromHtml(getContext().getString(R.string.gym_profile_arrow_down)));

            setSelectedTitleOption();
        }
        else{
            findViewById(R.id.la_notifications_selector_options).setVisibility(View.VISIBLE);
            titleIcon.setText(Html.fromHtml(getContext().getString(R.string.gym_profile_arrow_up)));
        }

        // The flag is flipped after the branch, so the branch tests the state from before this
        // click.
        titleButton.setSelected(!titleButton.isSelected());
        // Repaints the all row on every toggle. This is also where the all row first gets its
        // colors, since init does not paint it.
        updateOptionAllSelected();


    }


    /**
     * Maps the set size to the title text: one entry shows that type's label, more than one shows
     * a generic many label, and none shows the all label.
     */
    private void setSelectedTitleOption() {
        TextView titleText = findViewById(R.id.tv_notifications_selector_title);

        if (selectedOptions.size() == 1) {
            // The single code, unboxed, indexes TYPE_RESOURCES directly; for example,
            // TYPE_REMINDER is 2 and shows notification_type_reminder. A code outside 0 to 6 would
            // throw ArrayIndexOutOfBoundsException.
            titleText.setText(getContext().getString(TYPE_RESOURCES[(int) selectedOptions.iterator().next()]));
        }
        else if (selectedOptions.size() > 1) {
            titleText.setText(R.string.notification_type_many_selected);
        }
        else {
            titleText.setText(R.string.notification_type_all);
        }
    }

    /**
     * Returns whatever the title view shows, so it matches the set only after
     * setSelectedTitleOption has run.
     */
    public String getSelectedOptionText () {
        TextView titleText = findViewById(R.id.tv_notifications_selector_title);

        return titleText.getText().toString();
    }

    /**
     * Makes type the single selection, whatever the value of selected. selected only sets the button's
     * selected flag. The principalColor parameter hides the field and is the color used to paint
     * this row.
     */
    private void manageOptionClick(Button OptionButton, TextView OptionText, TextView OptionIcon, int type, int principalColor, boolean selected){
        // Clearing first keeps the set at exactly one entry, so clicking the same row again keeps
        // that type chosen instead of removing it.
        selectedOptions.clear();
        selectedOptions.add(type);

        // Unpaints the previous row, which may be this same row. That row is painted as chosen
        // just below, so this step must come first or a repeated click would leave it unpainted.
        if(lastSelectedTvOption != null) {
            lastSelectedTvOption.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.notifications_selector_item_unselected_background_color));
            lastSelectedTvOption.setTextColor(ContextCompat.getColor(getContext(), R.color.notifications_selector_item_unselected_text_color));
            lastSelectedTvOptionIcon.setTextColor(ContextCompat.getColor(getContext(), R.color.notifications_selector_item_unselected_text_color));
        }

        // Remembers this row so the next option click can unpaint it.
        lastSelectedTvOption = OptionText;
        lastSelectedTvOptionIcon = OptionIcon;

        OptionText.setBackgroundColor(principalColor);
        OptionText.setTextColor(ContextCompat.getColor (getContext(), R.color.notifications_selector_item_selected_text_color));
        OptionIcon.setTextColor(principalColor);

        // The button flag is independent of the set: after a first click on a row the flag is set,
        // and after a second click on that row it is cleared while the type stays chosen. Other
        // rows' flags are left as they are.
        OptionButton.setSelected(selected);

        // The ordering matches the all handler: the all row and title are updated before the
        // listener reads the title, and the list is toggled last.
        updateOptionAllSelected();
        setSelectedTitleOption();
        notifySelectionChanged();
        titleButtonClick();
    }

    /**
     * Copies the set into a new Integer array sized to it, so an empty set, the all case, yields
     * an empty array.
     */
    private void notifySelectionChanged() {
        Integer[] array = new Integer[selectedOptions.size()];
        selectedOptions.toArray(array);
        // Passes the title as it stands at this moment, which is why callers refresh it first.
        mNotificationTypeSelectorListener.onSelectionChanged(array, getSelectedOptionText());
    }

    /**
     * Paints the all row from the set alone. An empty set marks it chosen in principalColor; any
     * entry marks it unselected with the resource colors.
     */
    private void updateOptionAllSelected() {
        // Reads only the set, so calling this repeatedly gives the same result until the set
        // changes.
        boolean isAllSelected = selectedOptions.size() == 0;
        Button allButton = findViewById(R.id.bt_notifications_selector_all);
        TextView allText = findViewById(R.id.tv_notifications_selector_all);
        TextView allIcon = findViewById(R.id.tv_notifications_selector_all_icon);

        if (isAllSelected) {
            allButton.setSelected(true);

            allText.setBackgroundColor(principalColor);
            allText.setTextColor(ContextCompat.getColor (getContext(), R.color.notifications_selector_item_selected_text_color));
            allIcon.setTextColor(principalColor);
        } else {
            allButton.setSelected(false);

            allText.setBackgroundColor(ContextCompat.getColor (getContext(), R.color.notifications_selector_item_unselected_background_color));
            allText.setTextColor(ContextCompat.getColor (getContext(), R.color.notifications_selector_item_unselected_text_color));
            allIcon.setTextColor(ContextCompat.getColor (getContext(), R.color.notifications_selector_item_unselected_icon_color));
        }
    }
}
