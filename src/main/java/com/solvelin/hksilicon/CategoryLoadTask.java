/*
 * Loads a category catalog in two steps. First, doInBackground parses a raw XML resource into a
 * list of Category entries off the UI thread. Then onPostExecute, on the UI thread, drops empty
 * article entries, adds "all" section entries, and stores each finished list in the owner's
 * subCategoriesByKey under its key. For the primary pane, showResults also reads, adds sections to
 * and stores the catalog of every third-level entry before it fills the primary adapter and list.
 * The secondary pane only fills its own adapter and list. Expanded groups are restored at the end
 * only when the task was created as a refresh.
 */
package com.solvelin.hksilicon;

import android.os.AsyncTask;

import com.solvelin.feed.Category;
import com.solvelin.feed.CategoryParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads a category catalog from a raw XML resource off the UI thread, then fills the primary or
 * secondary list of the owning MenuFragment.
 */
class CategoryLoadTask extends AsyncTask {
   final MenuFragment owner;
   /**
    * Chooses which of the owner's two adapters and lists showResults fills.
    */
   private boolean isSecondaryPane;
   /**
    * When true, showResults calls owner.restoreExpandedGroups after the adapter is set.
    */
   private boolean shouldRefresh;
   /**
    * The key under which the top-level list is stored in owner.subCategoriesByKey. The key "0"
    * also selects the homepage title for the added section entry.
    */
   private String sectionKey;
   
   public CategoryLoadTask(MenuFragment owner, boolean isSecondaryPane, 
         boolean shouldRefresh, String sectionKey) {
      this.owner = owner;
      this.isSecondaryPane = isSecondaryPane;
      this.shouldRefresh = shouldRefresh;
      this.sectionKey = sectionKey;
   }

   /**
    * For example, key "0" gives the homepage text whatever catName is, while catName "News" with
    * key "12" gives "News" followed by the "all" text. A null key throws NullPointerException.
    */
   private String getSectionTitle(String catName, String key) {
      String title = null;
      // Key "0" is the homepage section; any other key gets the category name followed by the
      // "all" text.
      if (key.equals("0")) {
         title = owner.context.getString(R.string.text_homepage);
      } else {
         title = catName + owner.context.getString(R.string.text_all);
      }
      
      return title;
   }
   
   // Read raw resource (XML catalog) and read into ArrayList
   private ArrayList loadRawList(String rawResName, boolean expectMultiLevel) {
      // A parse or read failure is only printed, and the caller then gets an empty list. The name
      // must match an existing raw resource: getIdentifier returns 0 otherwise, and
      // openRawResource then throws Resources.NotFoundException, which is not caught here.
      InputStream inStream = null;
      int rawResId = 0;
      ArrayList tmpList = new ArrayList();
      
      try {
         rawResId = owner.context.getResources().getIdentifier(rawResName, "raw", 
            owner.context.getPackageName());
         
         inStream = owner.context.getResources().openRawResource(rawResId);

         // Parse XML catalog
         CategoryParser parser = new CategoryParser(inStream);
         tmpList = parser.readText();
         
      } catch (XmlPullParserException e) {
         e.printStackTrace();
      }catch (IOException e) {
         e.printStackTrace();
      } finally {
         if (inStream != null) {
            try {
               inStream.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }
      return tmpList;
   }
   
   // Prepends an "All" entry to the list and to every entry that has subcategories
   private void addSection(String catName, String key, ArrayList lstCategory) {
      // The new entry takes the section key as its id and is marked as having no subcategories and
      // third level "1".
      Category category = new Category();
      
      category.setId(key);
      category.setName(getSectionTitle(catName, key));
      category.setSubcats("0");
      category.setModifyTime("");
      category.setThirdlevel("1");            
      category.setType("article");
      // The new entry sits at index 0, so the loop below visits it too; its subcats "0" makes the
      // loop skip it.
      lstCategory.add(0, category);

      for (int i = 0; i < lstCategory.size(); i++) {
         category = (Category) lstCategory.get(i);
         
         // skip entries without subcategories and third-level sections
         if (category.getSubcats().equals("0")
               || category.getThirdlevel().equals("3")) {
            continue;
         }
         
         String subName = category.getName();
         String subKey = category.getId();
         // Each expandable entry gets an "all" child at the top of its own children, keyed by the
         // entry's id.
         category.insertItem(0, subKey, getSectionTitle(subName, subKey), "");
      }
      
      // The finished list, with the added entries, is stored under the section key in the owner.
      owner.subCategoriesByKey.put(key, lstCategory);
   }
   
   /**
    * Only params[0] is read; it names the raw resource, without an extension.
    */
   protected ArrayList loadCategories(String... params) {
      String currKey = params[0];
      return loadRawList(currKey, isSecondaryPane);
   }
   
   /**
    * Drops empty article categories, adds the section entries, then hands the list to the adapter
    * of the pane this task was created for.
    */
   @SuppressWarnings("unchecked")
   protected void showResults(ArrayList result) {
      // Remove empty article categories without a third level
      for (int i = result.size()-1; i >= 0; i--) {
         // Walking from the end keeps the indices of entries not yet visited stable when one is
         // removed.
         Category category = (Category) result.get(i);
         // An entry is removed only when all three hold: no child items, third level "0" and type
         // "article". For example, an empty entry of type "video" stays.
         if (category.getItemCount() == 0
               && category.getThirdlevel().equals("0") 
               && category.getType().equals("article")) {
            result.remove(i);
         }
      }
      addSection(owner.context.getString(R.string.app_name), sectionKey, result);            

      // Third-level catalogs are loaded only for the primary pane, and they are read here, on the
      // UI thread.
      if (isSecondaryPane == false) {
         // Load for each secondary categories one by one.
         for (int i = 0; i < result.size(); i++) {
            Category tmpCat = (Category) result.get(i);

            // If thirdlevel = 3, also need to load catalog of
            // third - level articles
            if (Integer.parseInt(tmpCat.getThirdlevel()) == 3) {
               // For example, an entry of type "article" with id "12" reads the raw resource
               // cat_index_article_12. Integer.parseInt above throws NumberFormatException if a
               // third-level value is not numeric.
               String rawResName = "cat_index_" + tmpCat.getType() + "_" + tmpCat.getId();
               ArrayList tmpSecondList = loadRawList(rawResName, true);
               // The sub-catalog is stored in subCategoriesByKey under the entry's own id; it is
               // not attached to the entry itself.
               addSection(tmpCat.getName(), tmpCat.getId(), tmpSecondList);
            }
         }
         // The adapter gets the list before it is set on the list, and then
         // notifyDataSetInvalidated makes the list rebuild every row.
         owner.primaryAdapter.setCategories(result);
         owner.primaryList.setAdapter(owner.primaryAdapter);            
         owner.primaryAdapter.notifyDataSetInvalidated();
         owner.primaryList.invalidate();
      } else {
         owner.secondaryAdapter.setCategories(result);
         owner.secondaryList.setAdapter(owner.secondaryAdapter);
         owner.secondaryAdapter.notifyDataSetInvalidated();
         owner.secondaryList.invalidate();
      }
         
      // Expanded groups are restored only when this load is a refresh.
      if (shouldRefresh) {                    
         // This runs after the adapters are filled, so the groups it expands already exist.
         owner.restoreExpandedGroups();
      }     
   }
   
   /**
    * This runs on the AsyncTask worker thread. It touches only resources and the parser, not the
    * owner's views.
    */
   @Override
   protected Object doInBackground(Object... params) {
      // The cast needs execute to be given a real String[]; the first element is the raw resource
      // name.
      return loadCategories((String[]) params);         
   }

   /**
    * This runs on the UI thread, so showResults may change the owner's adapters and lists.
    */
   @Override
   protected void onPostExecute(Object result) {
      showResults((ArrayList) result);
   }
}
