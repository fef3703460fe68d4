package com.selnedor.util;

import com.selnedor.model.ContactItem;

import java.util.Comparator;

/**
 * Orders ContactItem objects newest first. Any other type fails the cast.
 */
public class ModelComparator implements Comparator {
   /**
    * 构造方法
    */
   public ModelComparator(){

   }
   @Override
   public int compare(Object arg0, Object arg1) {
       return compareByKey((ContactItem) arg0,(ContactItem) arg1);
   }

   public int compareByKey(ContactItem arg0, ContactItem arg1){
       // Arguments are reversed, which makes the order descending.
       return arg1.getLastMessageDate().compareTo(arg0.getLastMessageDate());  
   }
}
