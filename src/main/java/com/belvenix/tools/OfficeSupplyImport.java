/*
 * Converts the tab-delimited listing in officeSupplyData.txt into a category tree written as
 * supplyItemTree records to supplyItemTree.data.xml. Each item row is placed under category rows,
 * which are created the first time their names appear in the level columns. Item rows are capped
 * per category, and category and item rows share one output list in the order they are first met.
 * Category names are keys for the whole file, so one name appearing at two places in the hierarchy
 * yields a single category row.
 */
package com.belvenix.tools;

import com.belvenix.base.Base;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;

import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OfficeSupplyImport extends Base {
    private static Logger log = new Logger(OfficeSupplyImport.class.getName());

    public static void main(String[] argv) throws Exception {
        // Each imported row is a map from column name to that line's value.
        DataImport importer = new DataImport(DataImport.DELIMITED, "\t");
        List origRows = importer.importToRows(new FileReader("officeSupplyData.txt"));
        // The level loop below reads only the first three entries, LEV-A to LEV-C.
        List categoryProperties = DataTools.arrayToList(new String[] {
            "LEV-A",
            "LEV-B",
            "LEV-C",
            "LEV-D",
            "LEV-E",
            "CALevE",
        });
        List unusedProperties = DataTools.arrayToList(new String[] {
            "LEV-A",
            "LEV-B",
            "LEV-C",
            "LEV-D",
            "LEV-E",
            "CALevE",
            "minimumOrder",
            "catalogPage",
            "itemRef",
            "Manufacturer",
        });
        // LEV-A carries forward: rows without it fall under the most recent top category, and rows
        // before any LEV-A fall under "Misc".
        String lastTopCategory = "Misc";
        Map categories = new HashMap();
        Map categoryCounts = new HashMap();
        List rows = new ArrayList();
        for (Iterator rowIterator = origRows.iterator(); rowIterator.hasNext(); ) {
            Map row = (Map)rowIterator.next();
            // Rows without itemName are dropped entirely and create no categories.
            if (row.get("itemName") == null) continue;
            if (row.get("LEV-A") != null) lastTopCategory = (String)row.get("LEV-A");
            // lastCategoryName ends as the deepest non-null level and becomes the item's parent;
            // e.g. LEV-A "Paper", LEV-B missing, LEV-C "Pads" gives Pads with parent Paper, and
            // the item with parent Pads.
            String lastCategoryName = lastTopCategory;
            for (int level = 0; level < 3; level++) {
                String categoryProperty = (String)categoryProperties.get(level);
                if (!row.containsKey(categoryProperty)) continue;
                String categoryName = (String)row.get(categoryProperty);
                if (categoryName == null) continue;
                Map categoryRow = (Map)categories.get(categoryName);
                if (categoryRow == null) {
                    categoryRow = DataTools.buildMap("category", categoryName,
                                                     "itemName", categoryName,
                                                     "isCategory", new Boolean(true));
                    // parentID is fixed when the category is first created; later rows naming it
                    // under another parent do not change it.
                    categoryRow.put("parentID", level == 0 ? "root" : lastCategoryName);
                    categories.put(categoryName, categoryRow);
                    rows.add(categoryRow);
                }
                lastCategoryName = categoryName;
            }
            // keep at most 120 items per category
            int categoryCount = DataTools.getIntInMap(categoryCounts, lastCategoryName);
            // The count is keyed by the item's final category; rows past the limit are left out
            // but may already have created category rows above.
            if (categoryCount < 120) {
                row.put("parentID", lastCategoryName);
                row.put("category", lastCategoryName);
                row.put("isCategory", new Boolean(false));
                rows.add(row);
                DataTools.incrementIntInMap(categoryCounts, lastCategoryName);
            }
            // strip properties that are not wanted in the output
            for (Iterator propIterator = unusedProperties.iterator(); propIterator.hasNext(); ) {
                String unusedProperty = (String)propIterator.next();
                // The row map was added to rows by reference, so removing these columns here also
                // keeps them out of the written XML.
                if (row.containsKey(unusedProperty)) row.remove(unusedProperty);
            }
        }
        log.warn("Categories: "+DataTools.prettyPrint(categories));

        // Each row becomes one supplyItemTree element on its own line inside a List root, so a
        // category element always precedes its first item.
        FileWriter out = new FileWriter("supplyItemTree.data.xml");
        out.write("<List>\n");
        for (Iterator rowIterator = rows.iterator(); rowIterator.hasNext(); ) {
            Map row = (Map)rowIterator.next();
            XML.recordToXML("supplyItemTree", row, out, false);
            out.write("\n");
        }
        out.write("</List>");
        out.flush();
    }
}
