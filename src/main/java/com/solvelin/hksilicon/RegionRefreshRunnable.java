package com.solvelin.hksilicon;

/**
 * Calls the dialog's updateSelection when posted to the region list's message queue.
 */
class RegionRefreshRunnable implements Runnable {
   final RegionDialogFragment dialog;

   RegionRefreshRunnable(RegionDialogFragment dialog) {
      this.dialog = dialog;
   }
   
   @Override
   public void run() {      
      dialog.updateSelection();
   }
}
