package es.ellarix.gymup.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.PermissionUser;
import es.ellarix.gymup.ui.adapter.PermissionUserAdapter;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the users with a permission in the admin schedule's week: name, dates and permission
 * type of each. Closing is reported to the listener.
 */
public class AdminPermissionUsersFragment extends BaseDialogFragment {

    private List<PermissionUser> mPermissionUsers = new ArrayList<>();
    AdminPermissionUsersFragmentListener mListener;

    /**
     * The list is copied, so later changes to the caller's list do not reach the dialog.
     */
    public static AdminPermissionUsersFragment newInstance(List<PermissionUser> permissionUsers, AdminPermissionUsersFragmentListener listener) {
        AdminPermissionUsersFragment f = new AdminPermissionUsersFragment();
        if (permissionUsers != null) {
            f.mPermissionUsers = new ArrayList<>(permissionUsers);
        }
        f.mListener = listener;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (closedAfterProcessEnd(mListener))
            return null;
        View view = inflater.inflate(R.layout.fragment_admin_permission_users, container, false);

        view.findViewById(R.id.iv_cancel_big).setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onClose(this);
            }
        });

        TextView tvTitle = view.findViewById(R.id.tv_title);
        tvTitle.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));

        RecyclerView rv = view.findViewById(R.id.rv_admin_permission_users);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        // Rows only show the permission; a tap on one does nothing.
        rv.setAdapter(new PermissionUserAdapter(mPermissionUsers, item -> {
        }));

        return view;
    }

    public interface AdminPermissionUsersFragmentListener {
        void onClose(AdminPermissionUsersFragment dialog);
    }
}
