package com.milaren.exporter;

import com.milaren.core.proto.Proto;
import com.milaren.core.proto.ProtoDataset;
import com.milaren.core.proto.reader.ProtoReader;
import com.milaren.core.proto.reader.ProtoReaderGeneral;
import com.milaren.reader.Tag;

/**
 * Reads the model's top-level {@code <exporters>} tag, loaded by name from ProtoReaderTopLevel.
 * <p>
 * {@code <exporters>} is a wrapper; each child becomes its own dataset of constants, lists and tables:
 * {@code <exporter>} (type EXPORT), {@code <dte>}, {@code <organizer>}, {@code <tabletransform>}
 * (type DTEDATA, told apart by {@link TransformData#getKind()}) and {@code <grouper>} (type GROUPER).
 */
public class ProtoReaderExporter extends ProtoReader {

    private static final String TAG_EXPORTER = "exporter";
    private static final String TAG_DTE = "dte";
    private static final String TAG_ORGANIZER = "organizer";
    private static final String TAG_TABLETRANSFORM = "tabletransform";
    private static final String TAG_GROUPER = "grouper";

    /** A DTEDATA dataset: a data transformer, an organizer of item sets or a table transform. */
    public static final class TransformData extends ProtoDataset {

        public enum Kind { DTE, ORGANIZER, TABLETRANSFORM }

        private final Kind kind;

        public TransformData(final ProtoReaderGeneral parser, final Kind kind) {
            super(parser, DataSetType.DTEDATA);
            this.kind = kind;
        }

        public Kind getKind() {
            return kind;
        }
    }

    @Override
    public ProtoDataset parseDataset(final Tag tag) {
        return parseWrapper(this, tag);
    }

    @Override
    public Proto parseTag(final Tag t) {
        if (t.nameIs(TAG_EXPORTER)) {
            return parseSet(new ProtoDataset(this, ProtoDataset.DataSetType.EXPORT), t);
        }
        if (t.nameIs(TAG_DTE)) {
            return parseSet(new TransformData(this, TransformData.Kind.DTE), t);
        }
        if (t.nameIs(TAG_ORGANIZER)) {
            return parseSet(new TransformData(this, TransformData.Kind.ORGANIZER), t);
        }
        if (t.nameIs(TAG_TABLETRANSFORM)) {
            return parseSet(new TransformData(this, TransformData.Kind.TABLETRANSFORM), t);
        }
        if (t.nameIs(TAG_GROUPER)) {
            return parseSet(new ProtoDataset(this, ProtoDataset.DataSetType.GROUPER), t);
        }
        return super.parseTag(t);
    }

    private static ProtoDataset parseSet(final ProtoDataset set, final Tag tag) {
        parseProto(set, tag, tag.getName());
        parseDataset(set, tag);
        return set;
    }
}
