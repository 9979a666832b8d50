/*
 * Node of the settings tree: holds child groups and parameters in insertion order. Each add sets
 * the child's parent link, so GetLevelLabel on a parameter can reach its group's label. Groups are
 * shown with option buttons and parameters with radios. Children are read back by index, together
 * with the count methods.
 */
package com.rentavia.xsvi_ble;

import java.util.ArrayList;

public class ParameterGroup extends ParameterBaseClass {

    private String groupLabel;
    private ArrayList<ParameterGroup> parameterGroups;
    private ArrayList<Parameter> parameters;

    public ParameterGroup() {
        data_type = PARAMETER_DATA_TYPE.GROUP;

        parent = null;
        optionScreenID = SCREEN.SCREEN_OPTION_BUTTONS;
        groupLabel = "";  // root group
        parameterGroups = new ArrayList<>();
        parameters = new ArrayList<>();
    }

    public ParameterGroup(String label) {
        data_type = PARAMETER_DATA_TYPE.GROUP;
        parent = null;
        optionScreenID = SCREEN.SCREEN_OPTION_BUTTONS;
        groupLabel = label;  // root group
        parameterGroups = new ArrayList<>();
        parameters = new ArrayList<>();
    }

    /**
     * Sets only the parent link; the new group is not in the parent's list until AddGroup is
     * called on that parent.
     */
    public ParameterGroup(ParameterGroup parent, String label) {
        data_type = PARAMETER_DATA_TYPE.GROUP;
        this.parent = parent;
        groupLabel = label;
        optionScreenID = SCREEN.SCREEN_OPTION_BUTTONS;
        parameterGroups = new ArrayList<>();
        parameters = new ArrayList<>();
    }

    /**
     * Replaces any parent given at construction, so the group a child was last added to becomes
     * its parent.
     */
    public void AddGroup(ParameterGroup group) {
        group.parent = this;
        parameterGroups.add(group);
    }

    /**
     * Removes only the child groups; parameters stay attached.
     */
    public void DeleteGroups() {
        parameterGroups.clear();
    }

    public ParameterGroup GetGroup(int index) { return parameterGroups.get(index); }

    public int NumberGroups() { return parameterGroups.size(); }

    public String GetLabel() {
        return groupLabel;
    }

    public void AddParameter(Parameter p) {
        p.parent = this;
        parameters.add(p);
    }

    public Parameter GetParameter(int index) { return parameters.get(index); }

    public int NumberParameters() { return parameters.size(); }
}
