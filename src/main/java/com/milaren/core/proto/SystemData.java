package com.milaren.core.proto;

import com.milaren.core.proto.reader.ProtoReader;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** System data built from the protos of a parsed system.
 * Collects the server, global, system field and servicebus data found among the protos.
 */
public class SystemData extends ProtoDataset {
  private static final Logger logger = LoggerFactory.getLogger(SystemData.class);

  private GlobalSystemData global = null;
  private SystemSubData server = null;
  private CustomSystemData systemfields = null;
  private ServicebusData servicebus;

  public SystemData(ProtoReader parser) {
    super(parser, ProtoDataset.DataSetType.SYSTEM);
  }

  public GlobalSystemData getGlobalSystemData(){
    return global;
  }
  
  public SystemSubData getServerData(){
    return server;
  }

  public SystemSubData getServicebusData(){
    if( servicebus == null ){
      // Never returns null. Without servicebus data a new placeholder is built on each call.
      return new SystemSubData(Proto.UNSPECIFIED, "No servicebus");
    }
    return servicebus;
  }
  
  public CustomSystemData getSystemFieldData(){
    return systemfields;
  }

  @Override
  public void init(){
    initProtos(getProtos());
  }
  
  private void initProtos(Collection<Proto> protos){
    // If several protos share one of these types, the last one in iteration order wins.
    for (Proto proto : protos) {
      switch (proto.getType()) {

       case Proto.UNKNOWN :
       case Proto.NOT_SET : // should not happen
         logger.error("unknown type of Proto : " + proto.getType() + ", " + proto.getName()); break;
       
       case Proto.CONSTANT :
       case Proto.LIST :
       case Proto.TABLE :
       case Proto.DATASET :
       case Proto.MODEL_DESCRIPTION_DATA :
       case Proto.VERSIONDATA :
       case Proto.UNSPECIFIED :
         // nothing to collect for these types
         break;
  
       case Proto.SYSTEM_SERVER : 
         // Each cast assumes a proto's type code matches its class. A mismatch throws
         // ClassCastException.
         server = (SystemSubData)proto;
         break;
         
       case Proto.SYSTEM_GLOBAL : 
         global = (GlobalSystemData)proto;
         break;

       case Proto.SYSTEM_CUSTOM : 
         systemfields = (CustomSystemData) proto; 
         break;
         
       case Proto.SYSTEM_SERVICEBUS :
         servicebus = (ServicebusData)proto;
         break;
         
       default :
         logger.error("Not a model type of Proto : " + proto.getType() + ", " + proto.getName());
         break;
       }
     }
   }
  
  
  /**
   * A plain Proto holding extra system data.
   */ 
  public static class SystemSubData extends Proto {
    
    /**
     * @param prototype the type of the Proto
     * @param id the id of the Proto
     */
    public SystemSubData(int prototype, String id){
      // The argument order (type, id) differs from the three-argument form (id, name, type), so
      // callers must not swap them.
      super(id, prototype);
      
    }
    
    public SystemSubData(String id, String name, int type){
      super(id, name, type);
    }
  }
}
