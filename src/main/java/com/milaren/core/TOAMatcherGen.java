package com.milaren.core;

import com.milaren.core.api.BaseComponent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Matches TypeOfActor with defined values in a sorted map.
 *
 * Has a default position (can be null) which will be returned if the matcher
 * does not find a match among the known values
 *
 *
 * @param <T> The type of the objects that are matched to the typeofactors
 */
public class TOAMatcherGen<T> {

   private static final Logger logger=LoggerFactory.getLogger("com.milaren.core.TOAMatcher");

   private final Map<String, T> table;
   private T defaultMatch = null;

   public TOAMatcherGen() {
      this(new HashMap<String, T>());
   }

   public TOAMatcherGen(Map<String,T> table) {
      // Keys whose last '.' sits further right sort first; keys without a dot sort last. At equal
      // dot position "all" is last, "component" next to last, and the rest go alphabetically.
      // Example: "a.b.c", then "a.b", then "x", "component", "all". Because find takes the first
      // key that matches, more specific keys win over general ones.
      TreeMap<String,T> treeMap=new TreeMap<>(new Comparator<String> () {
         @Override
         public int compare(String toa1, String toa2) {
            int diff=toa2.lastIndexOf('.')-toa1.lastIndexOf('.');
            if(diff!=0)
               return diff;
            else if(toa1.equals("all"))
               if(toa2.equals("all"))
                  return 0;
               else
                  return 1;
            else if(toa2.equals("all"))
               return -1;
            else if(toa1.equals("component"))
               if(toa2.equals("component"))
                  return 0;
               else
               return 1;
            else if(toa2.equals("component"))
                  return -1;
            else
               return toa1.compareTo(toa2);
         }
      });
      // The entries are copied into the sorted map, so later changes to the passed map are not
      // seen by this matcher.
      treeMap.putAll(table);
      this.table=treeMap;
   }

   /**
    *
    * @param output the default match, returned when find does not find anything
    */
   public void setDefaultMatch(T output) {
      defaultMatch = output;
   }

   /** Adds a match to this matcher
    *
    * @param key typeOfActor to match
    * @param value the result of the match
    * @return the old match, if already present, or null
    */
   public T addMatch(String key, T value) {
      // A null result also comes back when the key was mapped to null, so it doesn't prove the key
      // was absent.
      T oldValue = table.put(key, value);
      if (oldValue != null) {
         logger.debug("Already contained a value for the key '"+key+"'. Old: "+oldValue+", new: "+value);
      }
      return oldValue;
   }


   /** returns a matched output based on a holders typeofactor.
    *  If no match is found, the default match is returned
    *
    *  @param holder the component to match
    *  @return matched output
    */
   public T tryMatch(BaseComponent holder) {
      if(holder==null) {
         logger.error("DEVERROR - called with a null parameter");
         return null;
      }

      // Same as match but gives no log when nothing is found and the default is null.
      T ret = find(holder);

      return ret;
   }

   /** returns a matched output based on a holders typeofactor
    * If no match is found, the default match is returned; a msg is printed if the result is null
    *
    *  @param holder the component to match
    *  @return matched output
    */
   public T match(BaseComponent holder) {
      if(holder==null) {
         logger.error("DEVERROR - called with a null parameter");
         return null;
      }

      T ret = find(holder);
      if(ret==null) {
         logger.error("lookup - stateholder not found in list : " + holder);
      }
      return ret;
   }

   public List<T> matchAll(BaseComponent holder) {
      List<T> list=new ArrayList<T>();
      if (holder == null) {
         logger.error("matchall - DEVERROR - called with a null parameter");
         return list;
      }

      // Iterates in comparator order, so the list holds the most specific matches first.
      for(String toa:table.keySet()) {
         if(holder.isTypeOfActor(toa)) {
            list.add(table.get(toa));
         }
      }

      return list;
   }

   private static final int MATCH_BEST=1;
   private static final int MATCH_EXACT_TOA=2;
   private static final int MATCH_EXACT_TYPE=3;
   private static final int MATCH_EXACT_FULL=4;
   private static final int MATCH_FIRST=5;

   /**
    * Always MATCH_BEST, so find first tries an exact lookup by the holder's type ID and then falls
    * back to the ordered scan.
    */
   private final int matchlevel=MATCH_BEST;

   /**
    *  Do the actual matching of toa and the map
    *  @return the matched object or the default match if no match found
    */
   private T find(BaseComponent holder) {
      String key;
      switch(matchlevel) {
         case MATCH_FIRST:break;

         case MATCH_BEST:
            key=holder.getTypeID();
            // containsKey is checked rather than get() != null, so a key mapped to null returns
            // null instead of falling through to the scan.
            if(table.containsKey(key))
               return table.get(key);
            break;

         case MATCH_EXACT_FULL:
            key=holder.getFullTypeOfActor();
            if(table.containsKey(key))
               return table.get(key);
            break;

         case MATCH_EXACT_TYPE:
            key=holder.getTypeID();
            if(table.containsKey(key))
               return table.get(key);
            break;

         case MATCH_EXACT_TOA:
            logger.error("find - found unimplemented level of match : "+matchlevel+". Using 'first'");
            break;

         default:
            break;

      }

      // First hit in comparator order is the most specific matching key; defaultMatch is used only
      // if none match.
      for (Map.Entry<String,T> entry: table.entrySet()) {
         String toa=entry.getKey();
         if (holder.isTypeOfActor(toa)) {
            return (T) entry.getValue();
         }
      }

      //checked them all...
      return defaultMatch;
   }

   @Override
   public String toString() {
      return TOAMatcher.class.getSimpleName() + "["+table.toString()+"]";
   }

}
