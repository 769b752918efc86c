/*
 * Distinct integer codes, 1 through 5, for size, progress, completion, error and duplicate
 * messages.
 */
package com.dalmevik.utils.android;

public class MessageConstants {
   public  static final int MSG_SIZE = 1;
   public  static final int MSG_PROGRESS = 2 ;
   public  static final int MSG_COMPLETE = 3 ;
   public  static final int MSG_ERROR = 4 ;
   public  static final int MSG_DUPLICATE = 5 ;
}
