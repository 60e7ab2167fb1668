/*
 * Collects the model's completer entries in the order they are added. CompleteController reads
 * them once through getCompleteEntries to build its completers.
 */
package com.milaren.core.complete;

import com.milaren.core.proto.ModelProto;
import com.milaren.util.CollectionInitializer;

import java.util.Collections;
import java.util.List;

public class CompleterData extends ModelProto {

    private List<CompleteData> completers = Collections.emptyList();
    
    public CompleterData() {
        super(15);
    }

    public void addComplete(CompleteData data) {
        // Collections.emptyList() rejects add, so the entry goes into the list that newIfEmpty
        // hands back.
        completers = CollectionInitializer.newIfEmpty(completers);
        completers.add(data);
    }

    public List<CompleteData> getCompleteEntries() {
        // Returns the internal list itself, not a copy.
        return completers;
    }
}
