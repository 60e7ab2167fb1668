/*
 * Builds a two-column property/value table describing a subsystem controller and renders it as
 * text. There is always a header row and an isMaster row. Masters also get isDirty, jobStatus and
 * the list of component ids. getNativeSaveInfo formats every row, header included, as "name =
 * value", e.g. "isMaster = true", one per line.
 */
package com.milaren.core.subsystem;

import com.milaren.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class SubSystemDebugInfoProvider {

    private final SubSystem.Controller controller;

    public SubSystemDebugInfoProvider(SubSystem.Controller controller) {
        this.controller = controller;
    }

    public String getNativeSaveInfo() {
        List<List<String>> debugStateInfo = getDebugStateInfo();
        StringBuilder sb = new StringBuilder();
        debugStateInfo.stream()
                .forEach(ls -> sb.append(String.format(getDebugStateFormatString(), ls.toArray()) + "\n"));
        return sb.toString();
    }

    public List<List<String>> getDebugStateInfo() {
        Collection<Pair<String, String>> dataElements = new ArrayList<>();
        dataElements.add(new Pair<>("isMaster", controller.isMaster() + ""));
        if (controller.isMaster()) {
            // This raw cast is reached only when isMaster is true, which holds for the master
            // controller.
            SubSystem subsystem = ((SubSystem.Controller.Master) controller).getSubSystem();
            dataElements.add(new Pair<>("isDirty", subsystem.isDirty() + ""));
            dataElements.add(new Pair<>("jobStatus", subsystem.getJobStatus() + ""));
            // The component ids are joined with the list's toString, e.g. "[a, b]".
            dataElements.add(new Pair<>("Components",
                    subsystem.getComponents()
                            .stream()
                            .map(c -> c.getID())
                            .collect(Collectors.toList())
                            .toString()));
        }
        List<List<String>> result = new ArrayList<>();
        result.add(Arrays.asList("Property", "Value"));
        for (Pair<String, String> data : dataElements) {
            result.add(Arrays.asList(data.first, data.second));
        }
        return result;
    }

    public static final String getDebugStateFormatString() {
        return "%1$s = %2$s";
    }
}
