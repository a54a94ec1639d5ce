package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.ALevel;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureLevel;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of a {@link IMeasureLevel IMeasureLevel}
 * based on a provided static member list.
 */
@com.syvirel.fwk.QuartetType(intf = IMeasureLevel.class, description = "Level of the measures")
public class MeasureLevel extends ALevel implements IMeasureLevel {

    /** Serial version UID */
    private static final long serialVersionUID = 4264815171769229839L;

    /** The list of measure members */
    protected List<IMeasureMember> members = null;


    /**
     * Constructor
     *
     * @param info The meta information about the level.
     * @param members The non modifiable list  of measure members
     */
    public MeasureLevel(ILevelInfo info, List<IMeasureMember> members) {
        super(info);

        // Members are wired to this level's info before being stored, so any member passed to two
        // levels ends up pointing at the level built last.
        setMembersInfo(members);

        // This is a read-only view over the caller's list, not a copy: later changes the caller
        // makes to that list show through getMembers.
        this.members = Collections.unmodifiableList(members);
    }


    @Override
    public List<IMeasureMember> getMembers() {
        return members;
    }

    @Override
    public String getType() {
        return "Measure";
    }

    @Override
    public IMeasureLevel clone() {
        List<IMeasureMember> clonedMembers = new ArrayList<IMeasureMember>(members.size());
        for (IMeasureMember member : members) {
            // Each member is cloned so that the new level's constructor wires level info on the
            // clones, not on this level's members.
            clonedMembers.add(member.clone());
        }
        return new MeasureLevel(getLevelInfo(), clonedMembers);
    }

    /**
     * Internal
     * Sets the level information of this level on the specified members.
     * @param members the members to wire to this level
     */
    protected void setMembersInfo(List<IMeasureMember> members) {
        // Set the info to the members
        for(IMeasureMember member : members) {
            member.setLevelInfo(getLevelInfo());
        }
    }
}
