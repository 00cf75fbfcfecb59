/*
 * Reports the group session participant selected in a check list.
 */
package es.ellarix.gymup.ui.adapter;

import es.ellarix.gymup.model.Summon;

public interface OnGroupSessionCheckListSelectorListener {
    void onItemSelected(Summon.SummonedGroupSessionParticipant.Participant item);
}
