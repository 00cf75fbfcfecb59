/*
 * Callback reporting the integer value set for a Skill.
 */
package es.ellarix.gymup.ui.adapter;

import es.ellarix.gymup.model.Skill;

public interface OnSkillSelectedListener {
    void onValueSet(Skill skill, int value);
}
