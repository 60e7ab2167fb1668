/*
 * Holds the subsystem controller settings read from a configuration tag, together with a builder
 * that fills them in. The builder derives the ProtoId from the id attribute, falling back to
 * "subsystem", and copies the attributes straight into the private fields. It then walks the child
 * tags, stores an "extradata" child as supplementary data, and logs any other child as an error.
 */
package com.milaren.core.subsystem;

import com.milaren.core.frame.FrameControllerData;
import com.milaren.core.proto.ProtoId;
import com.milaren.core.proto.reader.ProtoReaderGeneral;
import com.milaren.core.state.StateConstants;
import com.milaren.reader.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubSystemControllerData extends FrameControllerData {

    //################################
    //###                          ###
    //###         VARIABLES        ###
    //###                          ###
    //################################

    private static final Logger logger = LoggerFactory.getLogger(SubSystemControllerData.class);

    /**
     * The raw id attribute, which can be null even though the ProtoId falls back to "subsystem".
     */
    private String id;
    private boolean isMaster;
    private String subsystemRole;
    private String jobStatusVar;
    private SubSystem.UpdateMode updateMode;
    private String typicalListVar;

    public SubSystemControllerData(FrameControllerType frametype, ProtoId protoId) {
        super(frametype, protoId);
        logger.debug("new SubSystemControllerXMLData");
    }

    //################################
    //###                          ###
    //###       PUBLIC METHODS     ###
    //###                          ###
    //################################

    public String getId() {
        return id;
    }

    public boolean isMaster() {
        return isMaster;
    }

    public String getSubsystemRole() {
        return subsystemRole;
    }

    public String getJobStatusVar() {
        return jobStatusVar;
    }

    public SubSystem.UpdateMode getUpdateMode() {
        return updateMode;
    }

    public String getTypicalListVar() {
        return typicalListVar;
    }

    public static class SubSystemControllerDataBuilder {

        private static final Logger logger = LoggerFactory.getLogger(SubSystemControllerDataBuilder.class);

        private static final String CONTROLLER_ID = "id";
        private static final String SUBSYSTEMROLE = "subsystem_role";
        private static final String ISMASTER = "is_master";
        private static final String JOBSTATUS = "job_status_var";
        private static final String UPDATEMODE = "update_mode";
        private static final String TYPICALLIST = "typical_list_var";
        private static final String EXTRADATA = "extradata";

        private SubSystemControllerDataBuilder() {

        }

        public static FrameControllerData build(Tag tag) {

            // The "subsystem" default applies only to the ProtoId; parseController stores the
            // attribute itself, without the default.
            ProtoId id = new ProtoId(tag.getParameter(CONTROLLER_ID, "subsystem"));
            SubSystemControllerData data = new SubSystemControllerData(FrameControllerType.SUBSYSTEM, id);
            populateData(data, tag);
            return data;
        }

        private static void populateData(SubSystemControllerData data, Tag tag) {
            parseController(tag, data);
            // Iterating the tag yields its child tags.
            for (Tag subTag : tag) {
                switch (subTag.getName()) {
                    case EXTRADATA:
                        parseExtraData(subTag, data);
                        break;
                    default:
                        // Unexpected children are logged and otherwise ignored.
                        logger.error("unexpected element: {}", subTag);
                }
            }
        }

        private static void parseController(Tag tag, SubSystemControllerData data) {
            data.id = tag.getParameter(CONTROLLER_ID);
            data.setElementType(StateConstants.ElementType.ET_FRAME);
            // Defaults to true when the attribute is absent. parseBoolean treats any value other
            // than "true" (in any case) as false.
            data.isMaster = Boolean.parseBoolean(tag.getParameter(ISMASTER, true));
            data.subsystemRole = tag.getParameter(SUBSYSTEMROLE);
            data.jobStatusVar = tag.getParameter(JOBSTATUS);
            data.updateMode = parseUpdateMode(tag);
            data.typicalListVar = tag.getParameter(TYPICALLIST);
        }

        /**
         * The match is case-sensitive: only "automatic" gives AUTOMATIC. Anything else, including
         * a missing attribute or "Automatic", gives MANUAL.
         */
        private static SubSystem.UpdateMode parseUpdateMode(Tag tag) {
            String ssUpdateMode = tag.getParameter(UPDATEMODE);
            ssUpdateMode = (ssUpdateMode != null) ? ssUpdateMode : "";
            switch (ssUpdateMode) {
                case "automatic":
                    return SubSystem.UpdateMode.AUTOMATIC;
                case "manual":
                default:
                    return SubSystem.UpdateMode.MANUAL;
            }
        }

        private static void parseExtraData(Tag tag, SubSystemControllerData data) {
            // The parsed extra data later supplies the "completer" constant read by
            // SubSystemController.
            data.setSupData(ProtoReaderGeneral.parseExtraData(tag));
        }

    }

}
