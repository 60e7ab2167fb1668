package com.milaren.core.proto;

import com.milaren.util.debug.DebugController;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A container object for the domain definition of one Port (or PortGroup) inside
  * a Component.
  */
public class DomainData extends ModelProto {

    private static final Logger logger = LoggerFactory.getLogger(DomainData.class.getName());

    private DomainList list = null;

    private List content = null;

    {
        // some default values, in case the reader does not specify it at all.
        // (check special values for min/max e.g. for a variable that can only contain positive doubles)
        domaintype = 1;
        // Type 1 is the only type getListContent accepts. With source list, min 0 and max
        // +infinity, a domain with no reader values is a discrete list over non-negative numbers.
        domainsource = 1;
        minvalue = 0;
        maxvalue = Double.POSITIVE_INFINITY;
    }

      public static final int DOMSRC_LIST = 1;          // we get the content from a <list>
      public static final int DOMSRC_CUSTOM = 3;        // we manufacture the domain content from the custom-flag
      public static final int DOMSRC_IMPLIED = 4;       // any value is fine! that is: no value is needed.
      public static final int DOMSRC_CONSTRAINT = 5;    // we get contents from the related constraint (constrained port)
      public static final int DOMSRC_TOA = 6;           // we get contents from the toa (for constrained outport).
      public static final int DOMSRC_REFLIST = 7;           // we get contents from a reflist

    /**
     * The index of each name equals the DOMSRC_ constant it names, so entries must not be
     * reordered. Index 2, "expression", has no constant.
     */
    private static final String[] DOMSOURCE_NAMES = 
    {
        "NOT SET",
        "list",
        "expression", 
        "custom", 
        "implied", 
        "constraint",
        "toa",
        "reflist"
    };

    /**
     * Scans downward and stops before index 0, so "NOT SET" never matches. Null or an unknown name
     * gives -1. For example, "custom" gives 3, which is DOMSRC_CUSTOM.
     */
    public static final int domainsource(String src) {
        int success = -1;
        int loop = DOMSOURCE_NAMES.length;

        for (int i = loop - 1; i > 0; i--) {
            if (DOMSOURCE_NAMES[i].equals(src)) {
                success = i;
                break;
            }
        }

        return success;
    }

    /**
     * An out-of-range code, such as the -1 returned by the lookup above, is logged and yields
     * "Wrong Con Type" instead of throwing.
     */
    public static final String domainsource(int type) {
        if (type >= 0 && type < DOMSOURCE_NAMES.length)
            return DOMSOURCE_NAMES[type];
        logger.error("out of bounds : {}",type);
        return "Wrong Con Type";
    }

    /** Source where this Domains valuelist is coming from      (doesn't need to be same as ContentType)
     */
    private int domainsource;

    public void setDomainSource(int type) {domainsource = type;}
    public int getDomainSource() {return domainsource;}

    /** Type of Domain (single or multiple) 
     */
    private int domaintype;
    public void setDomainType(int type) {domaintype = type;}
    public int getDomainType() {return domaintype;}

    private double minvalue;
    private double maxvalue;
    public void setMin(double min) {minvalue = min;}
    public void setMax(double max) {maxvalue = max;}
    public double getMin(){ return minvalue;}
    public double getMax(){ return maxvalue;}

    // -------------------------------
    // setup
    // -------------------------------

    private Table.ContentType contenttype = Table.ContentType.UNKNOWN;

      public DomainData(){
          super(11);
          contenttype = Table.ContentType.UNKNOWN;
      }
      public DomainData(String id, String name) {
          super(11,id,name);
          contenttype = Table.ContentType.UNKNOWN;
      }
      public DomainData(String id, String name, Table.ContentType type) {
          super(11,id,name);
          if (type != Table.ContentType.UNKNOWN)
              contenttype = type;
      }

      public void setContentType(Table.ContentType type) {
          if (type == Table.ContentType.UNKNOWN) {
              logger.error("Setting with unknown on : {}", this);
              return;
          }
          contenttype = type;
      }
      public void setContentType(String type) {
          if (type == null) {
              logger.error("contenttype not specified on : {}",this);
              return;
          }
          // The parse result is assigned before it is checked, so an unrecognized string replaces
          // any earlier type with UNKNOWN. Only null leaves the type unchanged.
          contenttype = Table.ContentType.parse(type);
          if (contenttype == Table.ContentType.UNKNOWN) {
              logger.error("unrecognized type : {}",type);
              return;
          }
      }

      public Table.ContentType getContentType(){
          if (contenttype == null) {
              logger.error("getContentType called on undefined type");
              contenttype = Table.ContentType.UNKNOWN;
          } else if (contenttype == Table.ContentType.UNKNOWN) {
              logger.error("getContentType called on unknown type");
          }
          return contenttype;
      }

      /**
       * Returns null for implied sources and for non-discrete types. Otherwise content is built
       * once and then served from the cache, including a list set through setValueList.
       */
      public List getListContent() {
          if (domainsource == DOMSRC_IMPLIED) {
              logger.trace(DebugController.TEST,"not meaningful for this sourcetype ('{}'. Allowing for now.",domainsource(domainsource));
              return null;
          }
          if (domaintype != 1) {
              logger.error("not discrete : {}",this);
              return null;
          }
          if (content != null)
              return content;

          createContent();
          return content;
      }

      /** For all domains with a 'defined' content (custom,list), method updates the 'content' variable
       * accordingly.
       * Make sure that list exists before.
       */
      private void createContent() {
          // Only the list source fills content. Any other source leaves content null, so
          // getListContent returns null for it.
          if (domainsource == DOMSRC_LIST) {
              // we have read the domaincontent from a <list> element.
              if (list == null) {
                  logger.error("sourcetype=list, but no list found : "+this);
                  return;
              }
              content = list.getContent();
          } else {
              logger.error("TESTING PROTOTYPE - Unhandled domainsource : {}",domainsource(domainsource));
          }
      }

      /** Sets different parameters of this domain but does not set the source yet. Use isCustom to detect / or set directly
       * and use addToList(String s)
       */
      public void setValueList(List vector) {
          content = vector;
      }

      private void createList() {
          list = new DomainList(getID(),getName());
          // The list copies the content type once, when it is created. A later setContentType on
          // this domain does not reach an existing list.
          list.setContentType(getContentType()); // automatic setting of contenttype for list
      }

      /** Appends an element to the valuelist of this domain (no linked name),
       * automatic method to parse the value from a string to the preset
       * primitive value
       */
      public void addToList(String value, String name) {
          if (list == null)
              createList();
          list.addToList(value, name);
      }

      public void addToList(String value) {
          if (list == null)
              createList();
          list.addToList(value);
      }

      private boolean dynamic = false;

      public boolean isDynamic() {
          return dynamic;
      }
      public void setDynamic(boolean dynamic) {
          // Only true is stored, so once set, dynamic cannot be cleared.
          if (dynamic)
              this.dynamic = dynamic;
      }

      private boolean canbenone = false;
      public void setCanBeNone(boolean none) {
          canbenone = none;
      }

      public boolean canBeNone() {
          return canbenone;
      }

    // -------------------------------
    //  Compliant Data  (TESTING / PROTOTYPE)
    // -------------------------------
      
      private boolean compliant = false;
      public void setCompliant(boolean compliant) {
          this.compliant = compliant;
          // Always forces the implied source, even when the flag is false, so getListContent
          // returns null afterwards.
          setDomainSource(DOMSRC_IMPLIED);
      }
      public boolean isCompliant(){return compliant;}

      // -------------------------------
      // Default
      // -------------------------------

      public static final DomainData DEFAULT_BOOLEAN_DOMAINDATA =
          new DomainData("DefaultBooleanDomain","DefaultBooleanDomain");
      static {
          // Goes through the String overload, so "boolean" is parsed by Table.ContentType.parse.
          DEFAULT_BOOLEAN_DOMAINDATA.setContentType("boolean");
      }

      public static final DomainData DEFAULT_COMPLIANT_DOMAINDATA =
          new DomainData("DefaultCompliantDomain","DefaultCompliantDomain");

      // -------------------------------
      // Default  (TESTING / PROTOTYPE)
      // -------------------------------

      static {
          DEFAULT_COMPLIANT_DOMAINDATA.setDynamic(true);
          // Runs after setDynamic and switches the source to implied, so this default never
          // produces list content.
          DEFAULT_COMPLIANT_DOMAINDATA.setCompliant(true);
      }

}
