/*
 * Orders ContactItem objects by last message date, newest first, by comparing o2's date with o1's.
 * Arguments that are not ContactItem throw ClassCastException.
 */
package com.selnedor.util;

import com.selnedor.model.ContactItem;

import java.util.Comparator;

public class ModelComparator implements Comparator {
   /**
    * 构造方法
    */
   public ModelComparator(){

   }
   @Override
   public int compare(Object o1, Object o2) {
       return compareByKey((ContactItem) o1,(ContactItem) o2);
   }

   public int compareByKey(ContactItem o1, ContactItem o2){
       return o2.getLastMessageDate().compareTo(o1.getLastMessageDate());  
   }
}
