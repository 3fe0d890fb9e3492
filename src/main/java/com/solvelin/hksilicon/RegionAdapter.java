/*
 * Supplies the rows of the region list from the dialog's shared arrays. Each row shows a label
 * resource and a checkbox mirroring the dialog's selected flags. The row at the dialog's
 * selectedPos is disabled, so the only region still selected cannot be unticked.
 */
package com.solvelin.hksilicon;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

class RegionAdapter extends BaseAdapter {
   
   final RegionDialogFragment dialog;
   
   RegionAdapter(RegionDialogFragment dialog) {
      this.dialog = dialog;
   }

   /**
    * Returns the string resource id, boxed, rather than the text.
    */
   public Integer getRegionLabel(int pos) {
      return dialog.regionLabels[pos];
   }

   @Override
   public int getCount() {      
      return dialog.regionLabels.length;
   }
   
   @Override
   public Object getItem(int position) {      
      return getRegionLabel(position);
   }
   
   @Override
   public long getItemId(int position) {      
      return position;
   }
   
   @Override
   public View getView(int position, View convertView, ViewGroup parent) {

      View rowView = convertView;
      if (rowView == null) {
         // The view is inflated with no parent. The dialog's inflater field is set in
         // onCreateView, which must run before rows are drawn.
         rowView = dialog.inflater.inflate(R.layout.region_item_layout, null);         
      }
      TextView view = (TextView) rowView.findViewById(R.id.RegionItemTextView);
      view.setText(getRegionLabel(position).intValue());
      
      CheckBox box =  (CheckBox) rowView.findViewById(R.id.RegionItemCheckBox);
      // Keeping the checkbox from taking focus or clicks lets a tap reach the ListView's item
      // click handler, which toggles the selection.
      box.setFocusable(false);
      box.setClickable(false);
   
      if (dialog.selected[position]) {
         box.setChecked(true);
      } else {
         box.setChecked(false);
      }   
      
      if (!isEnabled(position)) {         
         box.setEnabled(false);
         view.setEnabled(false);         
      } else {
         box.setEnabled(true);
         view.setEnabled(true);
      }
   
      return rowView;
   }
   
   @Override
   public boolean isEnabled(int position) {      
      // Before the first updateSelection runs, selectedPos is 0, so the first row starts disabled.
      return !(position == dialog.selectedPos);
   }
   
}
