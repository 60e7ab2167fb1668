/*
 * Holds the dataset of one completer entry together with its completer type, which is parsed from
 * a string.
 */
package com.milaren.core.complete;

import com.milaren.core.proto.ProtoDataset;
import com.milaren.core.proto.reader.ProtoReaderModel;

public class CompleteData extends ProtoDataset {

    private Complete.CompleterTypes completerType;

    public CompleteData(final ProtoReaderModel parser) {
        super(parser, ProtoDataset.DataSetType.COMPLETE);
    }

    /**
     * A null string leaves the current type unchanged, and the type stays null until a non-null
     * string is set.
     */
    public void setCompleterType(final String typestr) {
        if (typestr != null) {
            Complete.CompleterTypes type = Complete.CompleterTypes.parse(typestr);
            completerType = type;
        }
    }
    
    public Complete.CompleterTypes getCompleterType() {
        return completerType;
    }

}
