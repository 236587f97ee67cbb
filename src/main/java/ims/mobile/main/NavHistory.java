/*
 * Keeps a stack of visited screens: addScreen pushes a screen, prevScreen drops the top and
 * returns the new top, and getCurrent removes and returns the top.
 */
package ims.mobile.main;

import ims.mobile.quest.MDItem;

import java.util.ArrayList;

public class NavHistory {


   ArrayList<MDItem> history = new ArrayList<>();

   protected void addScreen(MDItem screen){
      history.add(screen);
   }

   protected MDItem prevScreen(){

      // With one entry or none, nothing is removed and null is returned.
      if (history.size()<=1) return null;

      history.remove(history.size()-1);
      return history.size()==0 ?  null : history.get(history.size()-1);
   }

   public MDItem getCurrent(){
      return (history.size()==0)? null : history.remove(history.size()-1);
   }

   public boolean contains(MDItem screen){
      return history.contains(screen);
   }

   public void clear(){
      history.clear();
   }




}
