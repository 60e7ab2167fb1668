package com.milaren.core;

/** compability data regarding versions
 */
public class VersionCompabilityData {
   private final int major;
   private final int minor;
   private final int build;
   private final String message;


   public VersionCompabilityData(int aMajor, int aMinor, int aBuild, String aMessage) {
      major=aMajor;
      minor=aMinor;
      build=aBuild;
      message=aMessage;
   }


   //@return true, if this is the version that is given as parameter, false otherwise
   public boolean isVersion(int maj, int min, int bui) {
      // Requires all three parts to match exactly; there is no ordering or range check.
      if((maj == major) && (min == minor) && (bui == build)) {
         return true;
      } else {
         return false;
      }
   }


   /**
    * @return an explanation of the compatibility-status if any
    */
   public String getMessage(){
      // May be null, since the constructor stores the message unchecked.
      return message;
   }
}
