package es.ellarix.gymup.ui.helper;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import es.ellarix.gymup.R;
import es.ellarix.gymup.ui.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Publishes the launcher's dynamic shortcuts: check in, permissions, replacements and messages.
 * Each opens MainActivity with the action <package>.CHECKIN, .PERMISSIONS, .REPLACEMENTS or
 * .MESSAGES, which MainActivity acts on after login. Failures of the shortcut service are thrown
 * as Error.
 */
public class ShortcutHelper {

    private static final String ID_CHECKIN = "checkin";
    private static final String ID_PERMISSIONS = "permissions";
    private static final String ID_REPLACEMENTS = "replacements";
    private static final String ID_MESSAGES = "messages";

    private final Context mContext;

    public ShortcutHelper(Context context) {
        mContext = context;
    }

    /**
     * Dynamic shortcuts are not restored with a backup on a new device, so they are published
     * again when none exist.
     */
    public void maybeRestoreAllDynamicShortcuts() {
        try {
            if (ShortcutManagerCompat.getDynamicShortcuts(mContext).isEmpty()) {
                ShortcutManagerCompat.setDynamicShortcuts(mContext, buildShortcuts());
            }
        } catch (RuntimeException e) {
            throw new Error("Shortcuts could not be restored", e);
        }
    }

    /**
     * Brings the published shortcuts up to date (labels and icons follow the current
     * resources). With force, or when the published set is not the full one, all of them are
     * published again.
     */
    public void refreshShortcuts(boolean force) {
        try {
            List<ShortcutInfoCompat> shortcuts = buildShortcuts();
            if (force || ShortcutManagerCompat.getDynamicShortcuts(mContext).size() != shortcuts.size()) {
                ShortcutManagerCompat.setDynamicShortcuts(mContext, shortcuts);
            } else {
                ShortcutManagerCompat.updateShortcuts(mContext, shortcuts);
            }
        } catch (RuntimeException e) {
            throw new Error("Shortcuts could not be refreshed", e);
        }
    }

    private List<ShortcutInfoCompat> buildShortcuts() {
        List<ShortcutInfoCompat> shortcuts = new ArrayList<>();
        shortcuts.add(buildShortcut(ID_CHECKIN, ".CHECKIN", R.string.shortcut_checkin, R.drawable.icon_map_in, 0));
        shortcuts.add(buildShortcut(ID_PERMISSIONS, ".PERMISSIONS", R.string.shortcut_permissions, R.drawable.icon_documents, 1));
        shortcuts.add(buildShortcut(ID_REPLACEMENTS, ".REPLACEMENTS", R.string.shortcut_replacements, R.drawable.staff_default_user, 2));
        shortcuts.add(buildShortcut(ID_MESSAGES, ".MESSAGES", R.string.shortcut_messages, R.drawable.icon_chained_message, 3));
        return shortcuts;
    }

    private ShortcutInfoCompat buildShortcut(String id, String actionSuffix, int label, int icon, int rank) {
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.setAction(mContext.getPackageName() + actionSuffix);
        return new ShortcutInfoCompat.Builder(mContext, id)
                .setShortLabel(mContext.getString(label))
                .setIcon(IconCompat.createWithResource(mContext, icon))
                .setIntent(intent)
                .setRank(rank)
                .build();
    }
}
