package com.solvelin.hksilicon;

class RegionRefreshRunnable implements Runnable {
   final RegionDialogFragment dialog;

   RegionRefreshRunnable(RegionDialogFragment context) {
      super();
      dialog = context;
   }
   
   @Override
   public void run() {      
      // Runs on the UI thread through the list view's post.
      dialog.updateSelection();
   }
}
